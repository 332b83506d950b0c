package unnamed;

/** Receives FileDownloader's reports, always on the main thread. */
public interface DownloadListener {
    /** progress is the percent of the file named suraName; currentSura counts the files started so far. */
    void onDownloadProgress(int currentSura, int progress, String suraName);

    /** batchCompleted is true when no further file waits in the queue. */
    void onDownloadFinished(String file, String localPath, boolean success, String suraName, boolean batchCompleted);
}
