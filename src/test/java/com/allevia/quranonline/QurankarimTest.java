/*
 * Robolectric tests drive the qurankarim activity against a local QuranServer that serves copies
 * of stub list files from a temporary folder, and the tests pass the server's base URL through the
 * "quran.server" system property. The first test checks that a fresh start caches both raw lists
 * in shared preferences and restarts itself. It then checks that the restarted screen lists,
 * searches and opens a reciter. The second test expects the network dialog when the sura list is
 * missing, when the server is stopped and when no active network exists. A new server is started
 * before each test and stopped after it.
 */
package com.allevia.quranonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import quranserver.QuranServer;

@RunWith(RobolectricTestRunner.class)
public class QurankarimTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    QuranServer server;

    // stubs/www's lists plus a reciter line with three fields and a sura line without '#'
    @Before
    public void serve() throws Exception {
        Path www = folder.getRoot().toPath();
        Files.copy(Paths.get("stubs/www/qary_list.txt"), www.resolve("qary_list.txt"));
        Files.copy(Paths.get("stubs/www/sura_details.txt"), www.resolve("sura_details.txt"));
        // Both lines are appended after the copies, so they come last in each file.
        Files.writeString(www.resolve("qary_list.txt"), "minshawi,name,Minshawi\n", StandardOpenOption.APPEND);
        Files.writeString(www.resolve("sura_details.txt"), "minshawi 1,2,3\n", StandardOpenOption.APPEND);
        server = QuranServer.start(0, www);
        // The base URL comes from getPort rather than the 0 passed in, and the trailing slash lets
        // file names be appended directly.
        System.setProperty("quran.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property keeps later tests in the same JVM from reading the URL of a server
        // that is now stopped.
        System.clearProperty("quran.server");
    }

    /**
     * Sleeps so background fetches can progress, then runs whatever they posted to the main
     * looper; callers loop up to 500 times, so a wait lasts about 500 × 20 ms = 10 s at most.
     */
    static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartFetchesBothListsThenListsSearchesAndOpensTheReciter() throws Exception {
        qurankarim first = Robolectric.buildActivity(qurankarim.class).setup().get();
        // The query is typed before the lists arrive, so the assertions below show it does not
        // block the first start's restart.
        first.searchView.setQuery("ALAFASY", false);
        Intent restart = null;
        // Polls until the activity starts another one, which the first start does once both lists
        // are fetched.
        for (int i = 0; i < 500 && restart == null; i++) {
            idle();
            restart = shadowOf(first).getNextStartedActivity();
        }
        assertEquals(qurankarim.class.getName(), restart.getComponent().getClassName());
        SharedPreferences prefs = first.prefs;
        // The raw lists are cached whole in prefs: the reciter list begins with the shatri line,
        // and the sura list holds husary's entry in "id#suras" form.
        assertTrue(prefs.getString("Raw_qary_list", "").startsWith("shatri,"));
        assertTrue(prefs.getString("Raw_sura_list", "").contains("husary#1,2,18,114"));

        qurankarim screen = Robolectric.buildActivity(qurankarim.class, restart).setup().get();
        idle();
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        // Each reciter's sura list is stored under "qarisuralist" plus its id.
        assertEquals("1,36,55,67,112,113,114", prefs.getString("qarisuralistafasy", ""));
        // One "qariloded" flag is stored per reciter, three in all.
        assertEquals(3, prefs.getAll().keySet().stream().filter(k -> k.startsWith("qariloded")).count());
        // Replacing the raw sura list and starting again leaves afasy's stored list as it was, so
        // a per-reciter list is not rewritten once it is present.
        prefs.edit().putString("Raw_sura_list", "afasy#1\n").commit();
        Robolectric.buildActivity(qurankarim.class).setup();
        assertEquals("1,36,55,67,112,113,114", prefs.getString("qarisuralistafasy", ""));

        // The upper-case English query still matches, so the search ignores case; the next query
        // matches the Arabic name.
        screen.searchView.setQuery("ALAFASY", false);
        assertEquals(1, screen.recyclerView.getAdapter().getItemCount());
        screen.searchView.setQuery("الحصري", false);
        assertEquals(1, screen.recyclerView.getAdapter().getItemCount());
        // Lets the recycler lay out the filtered row, because findViewHolderForAdapterPosition
        // only finds rows that are laid out.
        idle();
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sura = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuranSuraActivity.class.getName(), sura.getComponent().getClassName());
        assertEquals("husary", sura.getStringExtra("RecitesServer"));
        assertEquals("محمود خليل الحصري", sura.getStringExtra("RecitesName"));
        assertEquals("husary-audio", sura.getStringExtra("Web_link"));
    }

    /**
     * Polls like the loop above until a dialog exists, checks that it shows the connect_restart
     * text and returns it so callers can compare instances.
     */
    static Dialog networkDialog() throws InterruptedException {
        Dialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.connect_restart),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void noCachedListAndNoAnswerShowsTheNetworkDialog() throws Exception {
        // The reciter list is cached on the next lines but the sura list cannot be fetched, so one
        // cached list without the other still ends in the dialog.
        Files.delete(folder.getRoot().toPath().resolve("sura_details.txt"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("Raw_qary_list", "shatri,n,e,w\n").commit();
        qurankarim noSuras = Robolectric.buildActivity(qurankarim.class).setup().get();
        networkDialog();
        assertNull(shadowOf(noSuras).getNextStartedActivity());
        // Clearing prefs makes the next start fetch both lists, which fails once the server is
        // stopped.
        prefs.edit().clear().commit();

        server.stop();
        Robolectric.buildActivity(qurankarim.class).setup();
        Dialog serverDown = networkDialog();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(qurankarim.class).setup();
        // assertNotSame proves that a new dialog was shown, not that the server-down dialog is
        // still the latest.
        assertNotSame(serverDown, networkDialog());
    }
}
