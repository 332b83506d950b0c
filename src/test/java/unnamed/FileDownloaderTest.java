/*
 * Tests cover the FileDownloader singleton against a QuranServer that serves a 20000-byte a.mp3
 * and a 300-byte c.mp3 but no b.mp3. The listener records a line when a file reports 100 percent
 * and another for each finish, in "name ok last" form. awaitEvent polls the main looper until an
 * expected line appears. The tests check that queued downloads run in order, that the missing file
 * reports failure and leaves no file behind, and that cancelAll drops a queued batch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import quranserver.QuranServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    /**
     * Progress lines are logged only at 100, so slow and fast transfers give the same event list.
     */
    private final DownloadListener listener = new DownloadListener() {
        public void onDownloadProgress(int n, int p, String name) {
            if (p == 100) events.add(name + " 100");
        }

        public void onDownloadFinished(String f, String path, boolean ok, String name, boolean last) {
            events.add(name + " " + ok + " " + last);
        }
    };
    private QuranServer server;
    private File out;

    @Before
    public void setUp() throws Exception {
        File www = tmp.newFolder();
        Files.write(new File(www, "a.mp3").toPath(), new byte[20000]);
        Files.write(new File(www, "c.mp3").toPath(), new byte[300]);
        server = QuranServer.start(0, www.toPath());
        out = tmp.newFolder();
        // The downloader is a shared singleton, so the listener is added and removed per test to
        // keep other tests' events out.
        FileDownloader.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        FileDownloader.getInstance().removeListener(listener);
        server.stop();
    }

    /**
     * Each name becomes the URL and the destination file, and it is also the name reported in
     * events.
     */
    private void download(String... names) {
        for (String n : names)
            FileDownloader.getInstance().download("http://127.0.0.1:" + server.getPort() + "/" + n + ".mp3",
                    out + "/" + n + ".mp3", n);
    }

    /**
     * Waits up to about 500 × 10 ms = 5 s, then returns without failing and leaves the verdict to
     * the assertions.
     */
    private void awaitEvent(String last) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(last); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queueRunsInOrderAndReportsFailedFile() throws Exception {
        download("a");
        Thread.sleep(300); // a is fetched before the caller queues the rest of its batch
        download("b", "c");
        awaitEvent("c true true");
        // b reports no 100 line and finishes with ok false; only c, queued last, is marked last.
        assertEquals(Arrays.asList("a 100", "a true false", "b false false", "c 100", "c true true"), events);
        assertEquals(20000, new File(out, "a.mp3").length());
        assertFalse(new File(out, "b.mp3").exists());
        // Only a and c exist, so the failed b leaves no partial file.
        assertEquals(2, out.list().length);
    }

    @Test
    public void cancelAllDropsQueueAndStartsNewBatch() throws Exception {
        download("a", "b");
        // Called right after queuing, before any event arrives, so a and b produce nothing and
        // only c's two lines appear.
        FileDownloader.getInstance().cancelAll();
        download("c");
        awaitEvent("c true true");
        assertEquals(Arrays.asList("c 100", "c true true"), events);
    }
}
