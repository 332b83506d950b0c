/*
 * Shows a two-page tabbed screen (reciter list and favorites) and, on a confirmed back press,
 * works through a repeating cycle of rate, share and contact prompts before closing.
 * SharedPreferences holds the last selected tab, the exit counter, a launch counter and whether
 * each prompt was accepted. onCreate must load preferences before initViews, because initViews
 * selects the stored tab. The pager, adapter and tab layout are static so selectTab can rebuild
 * the pager without an activity reference, and one Dialog field is shared by all three prompts.
 */
package com.allevia.quranonline;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.FavoritesFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.ReciterListFragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;

public class TabsActivity extends AppCompatActivity {


    /**
     * Index of the tab to show on start, read from "tab_layout"; 0 is the reciter page and 1 the
     * favorites page, following the order in setupViewPager.
     */
    public int tabPosition ;

    // exit dialog

    public SharedPreferences prefs;
    /**
     * Created lazily by whichever show*Dialog method runs first; later calls keep that first
     * content view and only change its texts and listeners.
     */
    public Dialog dialog;

    // exit dialogs flags

    public boolean rated = false;
    public boolean shared = false;
    public boolean contacted = false;
    /**
     * Time in milliseconds of the last back press that showed the toast; a second press within
     * 2000 ms counts as confirming the exit.
     */
    public long lastBackPressTime = 0;

    /**
     * Static so selectTab can reach them; they point at the views of the most recently created
     * activity and stay null until initViews runs.
     */
    public static ViewPager viewPager;
    public static TabsPagerAdapter adapter ;
    public static TabLayout tabLayout;


    /**
     * Launch counter, raised by one in each loadPreferences call.
     */
    public int appOpenedCount = 0;

    public Typeface font;
    /**
     * Number of confirmed exits, stored under "exit_counter"; its value modulo 5 picks which
     * prompt appears.
     */
    public int exitCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_light);
        try {
            // Portrait is forced only below API 26; any exception from the request is ignored.
            if (Build.VERSION.SDK_INT <   Build.VERSION_CODES.O)  {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }

        // prefs must be set before loadPreferences runs, since loadPreferences and the save
        // helpers use it.
        prefs=PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        initViews();
    }
    public final void initViews() {
        viewPager = findViewById(R.id.view_pager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Restores the tab that handleBackPress saved on the last back press.
        tabLayout.selectTab(tabLayout.getTabAt(tabPosition), true);
        try {
            // If the asset fails to load, font stays null; the dialogs wrap their setTypeface
            // calls in try blocks for this reason.
            font = Typeface.createFromAsset(this.getAssets(), "fonts/naskh.ttf");
        } catch (Exception ex) {
        }

    }
    @Override
    public void onBackPressed(){
        handleBackPress();
    }



    @Override
    public void onDestroy() {

        // Pop the fragment back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack only queues a pop, so the count does not drop during the loop and one pop
        // is queued per entry.
        for(int i = 0; i< fragmentManager.getBackStackEntryCount(); ++i)
            fragmentManager.popBackStack();

        try {
            finish();
        } catch (Exception ex) {

        }

        try {
            super.onDestroy();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        App.deactivate();
    }

    @Override
    public void onResume() {
        App.activate();
        super.onResume();
    }

    public final void showContactDialog() {

        try {
            if (dialog == null) {
                dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_dialog);

                RelativeLayout mainLayout = findViewById(R.id.MainLayout);
                // The dialog is sized from the main layout: a 1080×1920 layout gives an 864×768
                // dialog.
                dialog.getWindow().setLayout((int) (mainLayout.getWidth() * 0.8), (int) (mainLayout.getHeight() * 0.4));
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            }


            TextView text = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView title = dialog.getWindow().findViewById(R.id.exit_dialogTitle);

            title.setText(getString(R.string.contact));
            text.setText(getString(R.string.contacting));

            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);


            try {

                title.setTypeface(font);
                confirm.setTypeface(font);
                cancel.setTypeface(font);
            } catch (Exception ex)
            {}


            confirm.setText(getString(R.string.send_email));
            cancel.setText(getString(R.string.exit));

            confirm.setOnClickListener(this::onSendEmailClicked);
            cancel.setOnClickListener(this::onExitDialogClicked);

            // Cancelling with back or an outside touch ends the whole process instead of just
            // finishing the activity.
            dialog.setOnCancelListener(dialog -> System.exit(0));
            dialog.show();

        } catch (Exception ex) {
            // Any failure while building or showing the dialog also ends the process.
            System.exit(0);
        }
    }
    private void onSendEmailClicked(View v)
    {
        try {

            contacted = true;
            // Stored so the contact prompt stays skipped on later launches.
            saveBoolean("contact_pressed", true);

            Intent intent = new Intent(TabsActivity.this, Email.class);

            startActivity(intent);
            dialog.dismiss();
        } catch (Exception ex)
        {
            // If the email screen cannot be started, the activity closes instead.
            TabsActivity.this.finish();
        }
    }


    public final void showRateDialog() {

        try {

            if (dialog == null) {
                dialog = new Dialog(this);


                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // This layout is used only when no dialog exists yet; it shares view ids with
                // exit_dialog so the same lookups work on either layout.
                dialog.setContentView(R.layout.rate_dialog);
                dialog.setCancelable(true);

                RelativeLayout mainLayout = findViewById(R.id.MainLayout);
                dialog.getWindow().setLayout((int) (mainLayout.getWidth() * 0.8), (int) (mainLayout.getHeight() * 0.4));
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            }


            TextView text = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView title = dialog.getWindow().findViewById(R.id.exit_dialogTitle);

            title.setText(getString(R.string.rate));
            text.setText(getString(R.string.rating));

            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);


            try {
                title.setTypeface(font);
                confirm.setTypeface(font);
                cancel.setTypeface(font);
            } catch (Exception ex)
            {}

            confirm.setText(getString(R.string.rate));
            cancel.setText(getString(R.string.exit));

            confirm.setOnClickListener(this::onRateClicked);
            cancel.setOnClickListener(this::onRateCancelClicked);

            dialog.setOnCancelListener(dialog -> System.exit(0));
            dialog.show();

        } catch (Exception ex) {
            System.exit(0);
        }
    }
    private void onRateClicked(View v)
    {
        try {
            rated = true;
            saveBoolean("rate_key", true);

            // rateApp already falls back to the web store when no market app exists; this catch
            // handles any other failure the same way.
            rateApp();
            TabsActivity.this.finish();
            dialog.dismiss();
        } catch (Exception ex)
        {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW,  uri));
            dialog.dismiss();
            TabsActivity.this.finish();
        }

    }
    private void onRateCancelClicked(View v)
    {
        dialog.dismiss();
        TabsActivity.this.finish();
    }



    public final void showShareDialog() {

        try {

            if (dialog == null) {
                dialog = new Dialog(this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_dialog);

                RelativeLayout mainLayout = findViewById(R.id.MainLayout);
                dialog.getWindow().setLayout((int) (mainLayout.getWidth() * 0.8), (int) (mainLayout.getHeight() * 0.4));
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            }


            TextView text = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView title = dialog.getWindow().findViewById(R.id.exit_dialogTitle);

            title.setText(getString(R.string.App_Sharing));
            text.setText(getString(R.string.shaing));

            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);



            try {
                title.setTypeface(font);
                confirm.setTypeface(font);
                cancel.setTypeface(font);
            } catch (Exception ex)
            {}


            confirm.setText(getString(R.string.App_Sharing));
            cancel.setText(getString(R.string.exit));

            confirm.setOnClickListener(this::onShareClicked);
            cancel.setOnClickListener(this::onShareCancelClicked);

            dialog.setOnCancelListener(dialog -> System.exit(0));
            dialog.show();

        } catch (Exception ex) {
            // Unlike the other prompts, a failure here finishes the activity rather than ending
            // the process.
            TabsActivity.this.finish();
        }
    }
    private void onShareClicked(View v)
    {
        try {

            shared = true;
            saveBoolean("share_pressed", true);

            shareApp();
            dialog.dismiss();
        } catch (Exception ex)
        {
            System.exit(0);
        }
    }
    private void onShareCancelClicked(View v)
    {
        dialog.dismiss();
        TabsActivity.this.finish();
    }
    private void onExitDialogClicked(View v)
    {
        dialog.dismiss();
        TabsActivity.this.finish();
    }
    public final void loadPreferences() {

        tabPosition = prefs.getInt("tab_layout", 0);
        rated =  prefs.getBoolean("rate_key", false);
        shared = prefs.getBoolean("share_pressed",  false);
        contacted =  prefs.getBoolean("contact_pressed", false);
        // The default is 1, so the first launch stores 2.
        appOpenedCount = prefs.getInt("app_opened", 1);
        exitCounter = prefs.getInt("exit_counter", 0);
        appOpenedCount = appOpenedCount + 1;

        // Keeps the counter bounded: a stored 999 becomes 1000 on the next launch and is reset to
        // 3.
        if (appOpenedCount == 1000) // reset the launch counter
            appOpenedCount = 3;
        saveInt("app_opened",  appOpenedCount);

    }
    public final void handleBackPress() {
        // The current tab is saved on every back press, so the next launch reopens it even if the
        // user does not exit.
        saveInt("tab_layout", tabLayout.getSelectedTabPosition());
        // Example: a press at t shows the toast; a press at t+1500 ms goes on to the exit logic; a
        // press at t+2500 ms shows the toast again and starts a new window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            showNextDialogOrExit();
        }
    }

    public final void showNextDialogOrExit() {
        // The counter is incremented and written synchronously before it is tested, so the cycle
        // advances even if a prompt is then shown.
        saveInt("exit_counter", ++exitCounter);


        // Trace: counts 2, 3 and 4 give rate, share and contact; 7, 8 and 9, then 12, 13 and 14,
        // repeat this. Other counts exit. From 15 on, only rate remains (at 17, 22, and so on)
        // until it is accepted.
        if (exitCounter % 5 == 2 && !rated) {
            showRateDialog();
        } else if (exitCounter % 5 == 3 && !shared  && exitCounter < 15) {
            showShareDialog();
        } else if (exitCounter % 5 == 4 && !contacted  && exitCounter < 15) {
            showContactDialog();
        } else {
            finish();
        }

    }
    public final void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String subject = getString(R.string.app_name);
        // The body holds the welcome text, the share message with the reciter string, the app name
        // and the store link, with a newline between each part.
        String body =  getString(R.string.WelcomeMsg) +'\n' + getString(R.string.ShareMsg1) + ' '+ getString(R.string.qary) +'\n'
                + getString(R.string.app_name) +'\n' + "https://play.google.com/store/apps/details?id="+ getPackageName();

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser title is the app name followed by the share label on a new line.
        startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.app_name) + "\n" + getResources().getString(R.string.txtShare) ));
    }
    public final void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The store opens in its own task and leaves no history entry; on API 21 and above it also
        // opens as a separate document.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // Used when no app can handle market: links; this browser fallback is not itself
            // guarded.
            Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW,  uri2));
        }
    }

    /**
     * val is unboxed for putInt, so passing null throws a NullPointerException; commit writes
     * synchronously, while saveBoolean uses the asynchronous apply.
     */
    public final void saveInt(String key, Integer val)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, val);
        edit.commit();
    }

    public final void saveBoolean(String key, boolean val)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, val);
        edit.apply();
    }

    public final void setupViewPager(ViewPager viewPager) {
        // The order of the addFragment calls sets the page indexes that tabPosition and selectTab
        // refer to.
        adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(ReciterListFragment.newInstance(), getString(R.string.Reciters));
        adapter.addFragment(FavoritesFragment.newInstance(), getString(R.string.fav));
        viewPager.setAdapter(adapter);
    }
    public static void selectTab(int pos)
    {
        // Removing and re-setting the adapter makes the pager rebuild its pages before the
        // requested tab is selected; initViews must have run, or the static fields are null.
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        tabLayout.selectTab(tabLayout.getTabAt(pos), true);
    }

    /**
     * Holds the pages in two parallel lists; addFragment appends to both, so a fragment and its
     * title always share an index.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // position must be below getCount(); an index out of range makes the list throw.
            return titles.get(position);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }
}
