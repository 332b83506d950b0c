/*
 * Tests `QuranSuraActivity`, the reciter's sura list: which suras show as stored, single and
 * all-at-once downloads from a local `QuranServer`, cancelling a download, opening the player, and
 * the case with no cached list. `setUp` serves three 5000-byte files, points `quran.server` at
 * them, caches the list `"1,2,3"` in preferences and places sura 1 on storage. Downloads run on an
 * `AsyncTask`, so `await` repeatedly idles the main looper until a condition holds.
 */
package com.allevia.quranonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import quranserver.QuranServer;

@RunWith(RobolectricTestRunner.class)
public class QuranSuraActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private QuranServer server;
    private File www;
    /** Where the activity keeps the reciter's suras: getExternalFilesDir(null) + "/qari/". */
    private File dir;

    @Before
    public void setUp() throws Exception {
        www = tmp.newFolder();
        // Zero-filled 5000-byte files are enough, since the tests only compare sizes and whether
        // files exist.
        for (String f : new String[] {"001", "002", "003"})
            Files.write(new File(www, f + ".mp3").toPath(), new byte[5000]);
        server = QuranServer.start(0, www.toPath());
        System.setProperty("quran.server", "http://127.0.0.1:" + server.getPort() + "/");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("qarilodedqari", true).putString("qarisuralistqari", "1,2,3").commit();
        dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "qari");
        dir.mkdirs();
        // Sura 1 exists on storage, so only suras 2 and 3 count as missing.
        new File(dir, "001.mp3").createNewFile();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the server property so later tests do not use a stopped port.
        System.clearProperty("quran.server");
    }

    private QuranSuraActivity start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuranSuraActivity.class)
                .putExtra("RecitesServer", "qari").putExtra("RecitesName", "Qari").putExtra("Web_link", "w");
        return Robolectric.buildActivity(QuranSuraActivity.class, i).setup().get();
    }

    private View button(QuranSuraActivity a, int row) {
        // Builds a fresh row view from the adapter, so it reflects the adapter's current data.
        return a.suraAdapter.getView(row, null, a.suraListView).findViewById(R.id.btn_download_sura);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s). Each round idles the main looper so the
        // task's results post. The final assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listMarksSurasOnStorage() {
        QuranSuraActivity a = start();
        // `sdPath` is the external files directory plus `/`, with the server folder added under
        // it.
        assertEquals(dir + "/", a.sdPath + "qari/");
        assertEquals(View.GONE, button(a, 0).getVisibility());
        assertEquals(View.VISIBLE, button(a, 1).getVisibility());
        // The download button is not focusable, so the list row itself can still take item clicks.
        assertFalse(button(a, 1).isFocusable());
        assertEquals("Al-Baqarah", a.suraItems.get(1).get("Second"));
        assertEquals(View.VISIBLE, a.downloadAllButton.getVisibility());
    }

    @Test
    public void downloadButtonSavesSuraOrReportsFailure() throws Exception {
        QuranSuraActivity a = start();
        button(a, 1).performClick();
        assertEquals("Qari Al-Baqarah", a.downloadQaryText.getText() + " " + a.downloadSuratText.getText());
        await(() -> !a.downloading);
        // The saved file has the full 5000 bytes the server sent.
        assertEquals(5000, new File(dir, "002.mp3").length());
        assertEquals("true", a.suraItems.get(1).get("isDownloaded"));
        assertEquals(a.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast());

        // Removing the file on the server makes the next download fail.
        new File(www, "003.mp3").delete();
        button(a, 2).performClick();
        await(() -> !a.downloading);
        assertEquals(a.getString(R.string.download_failed) + " " + a.getString(R.string.check_internet_connection),
                ShadowToast.getTextOfLatestToast());
        // A failed download leaves no file behind.
        assertFalse(new File(dir, "003.mp3").exists());
    }

    @Test
    public void cancelEndsASingleDownloadAtOnce() throws Exception {
        // A server that sends one kilobyte every 5 ms for far longer than the wait below
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", x -> {
            // Announces 1 GiB (`1 << 30`) but sends at most 3000 KB, one KB every 5 ms, so the
            // download runs for about 15 s unless it is cancelled.
            x.sendResponseHeaders(200, 1 << 30);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 3000; i++, Thread.sleep(5)) out.write(new byte[1024]);
            } catch (Exception e) {
                // the app closed the connection
            }
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        System.setProperty("quran.server", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        QuranSuraActivity a = start();
        button(a, 1).performClick();
        // Kept before cancelling so the wait below tracks this exact task.
        AsyncTask<?, ?, ?> task = a.downloadTask;
        // The progress text appears once the transfer is under way, so Cancel hits a running
        // download.
        await(() -> a.txtProgressDownload.getVisibility() == View.VISIBLE);
        a.cancelDownloadButton.performClick();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Cancelling deletes the partial file.
        assertFalse(new File(dir, "002.mp3").exists());
        slow.stop(0);
    }

    @Test
    public void downloadAllFetchesEveryMissingSura() throws Exception {
        QuranSuraActivity a = start();
        a.downloadAllButton.performClick();
        assertEquals(View.VISIBLE, a.downloadAllLayout.getVisibility());
        await(() -> !a.downloading);
        assertTrue(new File(dir, "002.mp3").exists() && new File(dir, "003.mp3").exists());
        // The toast names the last sura fetched, Aal-E-Imran.
        assertEquals(a.getString(R.string.download_succeed) + " Aal-E-Imran", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.downloadAllLayout.getVisibility());
        // With nothing missing, both the progress area and the download-all button hide.
        assertEquals(View.GONE, a.downloadAllButton.getVisibility());
    }

    @Test
    public void rowTapOpensPlayer() {
        QuranSuraActivity a = start();
        // Position 2 is the third sura, and it is passed on unchanged as `RecitesAYA`.
        a.suraListView.performItemClick(a.suraListView, 2, 2);
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(2, p.getIntExtra("RecitesAYA", -1));
        assertEquals("Qari qari 1,2,3 " + a.sdPath + " " + System.getProperty("quran.server"),
                p.getStringExtra("RecitesName") + " " + p.getStringExtra("RecitesServer") + " "
                        + p.getStringExtra("Suralist") + " " + p.getStringExtra("SDPath") + " " + p.getStringExtra("Web_link"));
    }

    @Test
    public void noCachedListShowsInitializingFailed() {
        // Clearing all preferences removes the cached list; the activity shows
        // `initializing_failed` and an empty list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        QuranSuraActivity a = start();
        assertEquals(a.getString(R.string.initializing_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.suraListView.getCount());
    }
}
