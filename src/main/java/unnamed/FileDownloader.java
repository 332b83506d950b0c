package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared downloader of the batch download: files are queued and fetched one after another on
 * one background thread. Progress (percent) and each file's end reach the listeners on the main
 * thread; batchCompleted is true when the queue is empty. A file is written to a temp file beside
 * its target and renamed only when complete, so a failed file leaves nothing under its name.
 */
public class FileDownloader {
    private static FileDownloader instance;

    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FileDownloader");
        t.setDaemon(true);
        return t;
    });
    /** Raised by cancelAll: files of an older generation are dropped and no longer reported. */
    private volatile int generation;
    /** Files queued in the current generation whose end is not yet reported. */
    private int pending;
    /** Files started since the queue was last empty; reported as currentSura. */
    private int started;

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void download(final String url, final String localPath, final String name) {
        final int gen;
        synchronized (this) {
            gen = generation;
            pending++;
        }
        worker.execute(() -> fetch(gen, url, localPath, name));
    }

    /** Drops the queued files and stops the current one; its temp file is removed. */
    public synchronized void cancelAll() {
        generation++;
        pending = 0;
        started = 0;
    }

    private void fetch(int gen, String url, String localPath, String name) {
        final int current;
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            current = ++started;
        }
        File target = new File(localPath);
        File temp = new File(localPath + ".part");
        boolean success = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long length = connection.getContentLengthLong();
                long total = 0;
                int lastPercent = -1;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(temp)) {
                    byte[] data = new byte[8192];
                    int count;
                    while (gen == generation && (count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        if (length > 0) {
                            int percent = (int) (total * 100 / length);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                postProgress(gen, current, percent, name);
                            }
                        }
                    }
                }
                success = gen == generation && temp.renameTo(target);
            }
        } catch (Exception e) {
            success = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
        }
        postFinished(gen, url, localPath, success, name);
    }

    private void postProgress(final int gen, final int current, final int percent, final String name) {
        mainHandler.post(() -> {
            if (gen == generation) {
                for (DownloadListener l : listeners) {
                    l.onDownloadProgress(current, percent, name);
                }
            }
        });
    }

    /**
     * The queue count drops when the end is reported on the main thread, so a file that finishes
     * before the caller has queued the rest of its batch does not end the batch.
     */
    private void postFinished(final int gen, final String url, final String localPath, final boolean success,
                              final String name) {
        mainHandler.post(() -> {
            final boolean batchCompleted;
            synchronized (FileDownloader.this) {
                if (gen != generation) {
                    return;
                }
                pending--;
                batchCompleted = pending == 0;
                if (batchCompleted) {
                    started = 0;
                }
            }
            for (DownloadListener l : listeners) {
                l.onDownloadFinished(url, localPath, success, name, batchCompleted);
            }
        });
    }
}
