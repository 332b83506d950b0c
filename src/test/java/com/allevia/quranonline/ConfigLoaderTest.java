/*
 * Checks that starting the App fetches a config list from a local QuranServer and stores each
 * value in the App's preferences, and how `ConfigLoader.onPostExecute` treats a byte-order mark, a
 * bad value and a bad key. A `@BeforeClass` method writes `config.txt`, starts the server and sets
 * the `quran.server` system property before any test runs. Each test first calls `startedApp`,
 * which waits for the background load to reach preferences. The second test then feeds the loader
 * its own lines on top of the served values.
 */
package com.allevia.quranonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quranserver.QuranServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by `serve` and `stop`; `stop` needs the same instance to shut down the port it
     * opened.
     */
    static QuranServer server;

    // Robolectric creates App before @Before, so the server is named before any test starts.
    @BeforeClass
    public static void serve() throws Exception {
        Path dir = folder.getRoot().toPath();
        // Each line is `key,value`, and keys 0 to 4 land in the five preference entries asserted
        // below. Key 4, `ads_timer`, is the one `startedApp` waits on.
        Files.writeString(dir.resolve("config.txt"), "0,true\n1,http://127.0.0.1/c.png\n2,7\n3,Welcome back\n4,90\n");
        // Port 0 lets the server take any free port, so the real port is read back from `getPort`
        // when building the URL.
        server = QuranServer.start(0, dir);
        System.setProperty("quran.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        server.stop();
        // Clears the property so later test classes in the same JVM don't point at the stopped
        // server.
        System.clearProperty("quran.server");
    }

    /**
     * Returns the App's own preferences once `ads_timer` appears. It polls at most 500 times, 20
     * ms apart (about 10 s), and idles the main looper each round so the loader's result can post
     * and be stored. If the key never arrives, it returns anyway and the assertions that follow
     * fail.
     */
    static SharedPreferences startedApp() throws InterruptedException {
        SharedPreferences prefs = ((App) RuntimeEnvironment.getApplication()).prefs;
        for (int i = 0; i < 500 && !prefs.contains("ads_timer"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return prefs;
    }

    @Test
    public void appStartStoresServedConfig() throws Exception {
        SharedPreferences prefs = startedApp();
        assertTrue(prefs.getBoolean("use_splash_congrat", false));
        assertEquals("http://127.0.0.1/c.png", prefs.getString("splash_congrat_url", ""));
        assertEquals(7, prefs.getInt("splash_timer", 0));
        assertEquals("Welcome back", prefs.getString("congrat_message", ""));
        assertEquals(90, prefs.getInt("ads_timer", 0));
    }

    @Test
    public void bomIsDroppedBadValueSkippedBadKeyEndsTheList() throws Exception {
        SharedPreferences prefs = startedApp();
        App app = (App) RuntimeEnvironment.getApplication();
        app.new ConfigLoader().onPostExecute(new ArrayList<>(Arrays.asList(
                "\ufeff3,Eid Mubarak", "2,soon", "4, 30 ", "x,1", "1,http://never")));
        assertEquals("Eid Mubarak", prefs.getString("congrat_message", ""));
        assertEquals(7, prefs.getInt("splash_timer", 0));
        assertEquals(30, prefs.getInt("ads_timer", 0));
        // The URL still equals the served value, which shows that the line after the bad key was
        // ignored.
        assertEquals("http://127.0.0.1/c.png", prefs.getString("splash_congrat_url", ""));
    }
}
