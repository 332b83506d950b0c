/*
 * Robolectric tests cover TabsActivity, its exit prompts, Email, Sellings and Help, against a
 * QuranServer that serves an empty temporary directory and is started once for the whole class.
 * serve, stop, prefs and start are public and static, so FavoritesFragmentTest and
 * ReciterListFragmentTest reuse the same server and helpers. exitAt stores an exit_counter and
 * presses back twice. The tests then check which prompt, if any, each counter gives and what each
 * prompt's confirm button starts. Email and Sellings are driven through their own views.
 */
package com.allevia.quranonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quranserver.QuranServer;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    static QuranServer server;
    static Path www;

    // An empty folder: App's config request and the icon requests get 404.
    @BeforeClass
    public static void serve() throws Exception {
        www = Files.createTempDirectory("www");
        server = QuranServer.start(0, www);
        System.setProperty("quran.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("quran.server");
        Files.delete(www);
    }

    /**
     * The application's default prefs, the same store the activities read and write.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs create, start and resume, then drains the main looper so posted work is done before
     * callers assert.
     */
    public static <T extends Activity> T start(Class<T> c) {
        T a = Robolectric.buildActivity(c).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void launchShowsBothTabsRestoresLastTabAndCountsOpening() {
        // tab_layout 1 should bring back the second tab, and app_opened 5 should become 6 after
        // one launch.
        prefs().edit().putInt("tab_layout", 1).putInt("app_opened", 5).commit();
        TabsActivity a = start(TabsActivity.class);
        assertEquals(a.getString(R.string.Reciters), TabsActivity.tabLayout.getTabAt(0).getText());
        assertEquals(a.getString(R.string.fav), TabsActivity.tabLayout.getTabAt(1).getText());
        assertEquals(1, TabsActivity.viewPager.getCurrentItem());
        assertEquals(6, prefs().getInt("app_opened", 0));
    }

    /** Presses back twice with exit_counter stored as counter (and a prompt's flag set). */
    static TabsActivity exitAt(int counter, String pressedFlag) {
        // clear() comes first so that the flags and counters from an earlier exitAt call do not
        // carry over.
        SharedPreferences.Editor e = prefs().edit().clear().putInt("exit_counter", counter);
        if (pressedFlag != null) e.putBoolean(pressedFlag, true);
        e.commit();
        TabsActivity a = start(TabsActivity.class);
        // The first press only shows the press_to_exit toast and leaves the counter unchanged.
        a.onBackPressed();
        assertEquals(a.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(counter, prefs().getInt("exit_counter", 0));
        a.onBackPressed();
        assertEquals(counter + 1, prefs().getInt("exit_counter", 0));
        // The activity finishes exactly when the second press shows no prompt dialog.
        assertEquals(a.dialog == null, a.isFinishing());
        return a;
    }

    /**
     * Answers the prompt's title, or null when no dialog was made.
     */
    static String prompt(TabsActivity a) {
        return a.dialog == null ? null : ((TextView) a.dialog.findViewById(R.id.exit_dialogTitle)).getText().toString();
    }

    @Test
    public void exitScheduleAtEachRemainder() {
        Context c = RuntimeEnvironment.getApplication();
        assertNull(prompt(exitAt(0, null)));
        assertEquals(c.getString(R.string.rate), prompt(exitAt(1, null)));
        assertNull(prompt(exitAt(6, "rate_key")));
        assertEquals(c.getString(R.string.App_Sharing), prompt(exitAt(12, null)));
        assertNull(prompt(exitAt(7, "share_pressed")));
        assertNull(prompt(exitAt(17, null)));
        assertEquals(c.getString(R.string.contact), prompt(exitAt(3, null)));
        assertNull(prompt(exitAt(8, "contact_pressed")));
        assertNull(prompt(exitAt(18, null)));
        assertNull(prompt(exitAt(4, null)));
    }

    @Test
    public void promptsOpenStoreShareChooserAndEmail() {
        TabsActivity a = exitAt(1, null);
        a.dialog.findViewById(R.id.confirm).performClick();
        // The rate prompt opens the store page for the app's package id and records rate_key.
        assertEquals("market://details?id=com.allevia.quranonline", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean("rate_key", false));
        // exitAt clears prefs, so rate_key from the step above is gone before the share prompt is
        // checked.
        a = exitAt(2, null);
        a.dialog.findViewById(R.id.confirm).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent; its text starts with WelcomeMsg and ends with the
        // store details link.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(a.getString(R.string.WelcomeMsg)) && text.endsWith("details?id=com.allevia.quranonline"));
        assertTrue(prefs().getBoolean("share_pressed", false));
        a = exitAt(3, null);
        a.dialog.findViewById(R.id.confirm).performClick();
        assertEquals(Email.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("contact_pressed", false));
    }

    @Test
    public void emailNeedsTextThenSendsToSupport() {
        Email e = start(Email.class);
        // With an empty message the Email screen only toasts and starts nothing.
        e.findViewById(R.id.button).performClick();
        assertEquals(e.getString(R.string.email_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(e).getNextStartedActivity());
        ((EditText) e.findViewById(R.id.editText3)).setText("Salam");
        e.findViewById(R.id.button).performClick();
        Intent send = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@support.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is the typed text, a blank line, then the version and the OS details.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Salam\n\nVersion: 1.0\n OS: "));
        assertTrue(e.isFinishing());
    }

    @Test
    public void sellingsWritesPreferencesAndOpensHelp() {
        Sellings s = start(Sellings.class);
        SharedPreferences p = prefs();
        // Starting Sellings alone writes the defaults: notifications on, loop off, shuffle on.
        assertTrue(p.getBoolean("receive_notification", false) && !p.getBoolean("loop", true) && p.getBoolean("Shuffle", false));
        ListView list = s.getListView();
        // Items 0 to 2 each flip one of the three settings, as the next assertion shows.
        for (int i = 0; i < 3; i++) list.performItemClick(null, i, 0);
        assertTrue(!p.getBoolean("receive_notification", true) && p.getBoolean("loop", false) && !p.getBoolean("Shuffle", true));
        list.performItemClick(null, 3, 0);
        Intent help = shadowOf(s).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        Help h = Robolectric.buildActivity(Help.class, help).setup().get();
        // Help shows the version with a leading space and a "V" prefix.
        assertEquals(" V1.0", ((TextView) h.findViewById(R.id.help_version_title)).getText().toString());
    }
}
