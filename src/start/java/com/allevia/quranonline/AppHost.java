/*
 * main runs the start method through JUnit so that Robolectric can build the Android environment.
 * start lists this package's LAUNCHER activities and hands each one to show. show builds the
 * activity and runs its main looper until it settles, following any restart it asks for of its own
 * class. It then lays the window out at 1080×1920 and prints the tab titles and the text of each
 * list row, found by the recursive walks collect and texts.
 */
package com.allevia.quranonline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as its host: the Application named by the
 * manifest, then each LAUNCHER activity that the manifest declares, in turn, and prints what each
 * screen shows. Run by stubs/start; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Each failure's stack trace is printed, then the process exits with 0 on success or 1 on any
     * failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // An explicit class name makes each launch target only the activity that was found.
            show(app, info, new Intent(launcher).setClassName(app, info.activityInfo.name));
        }
    }

    /** Starts one LAUNCHER activity, follows the restart it asks for of itself, and prints its screen. */
    private static void show(Application app, ResolveInfo info, Intent intent) throws Exception {
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        System.out.println("Launcher: " + activityClass.getName() + " (" + info.loadLabel(app.getPackageManager()) + ")");

        // setup() drives the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Loops until 40 rounds in a row pass with no self-restart, about two seconds at 50 ms
        // each; a restart resets the count.
        for (int quiet = 0; quiet < 40; quiet++) {
            // Runs tasks posted to the main thread, such as results that background threads post
            // through a Handler.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only a restart of the same class is followed; other activities this one starts are
            // ignored.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName())) {
                activity = Robolectric.buildActivity(activityClass, next).setup().get();
                quiet = 0;
            }
            // Gives background threads time to finish and post their results before the next idle.
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // Without this measure and layout the RecyclerViews create no row views, and none would be
        // printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // tabs is null when the layout has no tab_layout; the loop condition then skips it.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        List<RecyclerView> lists = new ArrayList<>();
        collect(root, lists);
        for (RecyclerView list : lists) {
            // getChildCount counts only rows laid out on the 1920 px screen, so rows further down
            // are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                System.out.println("Row: " + String.join(" | ", texts));
            }
        }
    }

    private static void collect(View view, List<RecyclerView> lists) {
        // A collected RecyclerView is not searched further, so lists nested inside it are left
        // out.
        if (view instanceof RecyclerView && view.isShown()) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static void texts(View view, List<String> texts) {
        // Only the view's own visibility is checked, so visible text inside a hidden parent is
        // still collected; buttons count too, since Button extends TextView.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
