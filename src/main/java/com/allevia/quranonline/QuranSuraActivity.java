/*
 * Shows one reciter's sura list, built from a list string cached in preferences, and lets the user
 * download one sura, download all missing suras, or open a player for a sura. onCreate reads the
 * reciter extras and decodes the web link. If the list was cached, refreshSuraList builds the
 * rows, and two click paths are wired: the adapter's SuraClickListener starts a single download
 * through the inner DownloadTask, and ListView item clicks open PlayerActivity. On API 23 to 29
 * each action first checks storage and vibrate permissions, and permissionState records which
 * action continueAfterPermission resumes once they are granted. Single downloads go to temp.mp3
 * and are renamed into the reciter folder, while batch downloads go through a FileDownloader that
 * reports back through the DownloadListener callbacks.
 */
package com.allevia.quranonline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import unnamed.DownloadListener;
import unnamed.FileDownloader;
import unnamed.ReciteItem;
import unnamed.SuraClickListener;
import unnamed.SuraListAdapter;
import unnamed.SuraParser;
import unnamed.StatusBarHelper;
import unnamed.StringCipher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

/**
 * Lists the suras of one reciter, downloads them to local storage and
 * opens the {@link PlayerActivity} for a selected sura.
 */
public class QuranSuraActivity extends AppCompatActivity implements DownloadListener
{

    /**
     * Replaced, not updated in place, by each refreshSuraList call; its indices match the rows in
     * suraItems and the ListView positions, which is why positions are used directly as indices.
     */
    public static ArrayList<ReciteItem> suraList = new ArrayList<>();
    public static String reciterName = "";
    public static String reciterServer = "";
    public static String webLink = "";
    public static String imageUrl = "";
    /**
     * Set when a row's download is clicked and shown in the download panel by
     * DownloadTask.onPreExecute.
     */
    public static String currentSuraName = "";
    /**
     * Identifies this activity's own permission request in onRequestPermissionsResult; results
     * with any other code go to the superclass.
     */
    public final int permissionRequestCode = 124;
    /**
     * Together with scrollOffset, saved before a single download starts and reapplied after the
     * list adapter is replaced, so the list does not jump back to the top.
     */
    public int scrollPosition;
    public int scrollOffset;
    /**
     * Cached sura list string read from default preferences under "qarisuralist" plus the server
     * id; it is parsed by SuraParser and also passed to the player as "Suralist".
     */
    public String suraListPref;
    public View contentView;
    public TextView downloadSuratText;
    public TextView downloadAllCurrentSuratText;
    public TextView downloadQaryText;
    public TextView txtProgressDownload;
    public TextView totalProgress;
    public ProgressBar downloadProgressBar;
    public ProgressBar downloadAllProgressBar;
    public Button cancelDownloadButton;
    public Button downloadAllButton;
    public Button cancelDownloadAllButton;
    /**
     * Base storage directory ending in a separator, computed once in onCreate; it can be null when
     * getSuraStoragePath finds no usable storage.
     */
    public String sdPath;
    /**
     * For single downloads this holds the file name without ".mp3", used to build the final path;
     * locateSelectedSura overwrites it with a list index as a string.
     */
    public String currentSuraFileName = "";
    public LinearLayout downloadLayout;
    public LinearLayout downloadAllLayout;
    /**
     * Guard that allows only one single download or batch at a time; set when either starts and
     * cleared on completion, on cancel and when a batch completes.
     */
    public boolean downloading = false;
    public DownloadTask downloadTask;
    public SharedPreferences preferences;
    public String errorMessage;
    public Toast toast;
    public ListView suraListView;
    public ImageView reciterImage;
    public TextView reciterNameText;

    public ArrayList<HashMap<String, String>> suraItems;
    public SuraListAdapter suraAdapter;
    public SuraClickListener itemClickListener;
    /**
     * Action to resume after permissions are granted: 0 downloads the selected sura, 1 downloads
     * all missing suras, 2 opens the player.
     */
    public int permissionState = 0;
    /**
     * Starts true and is set false when the user retries from the rationale dialog; after that,
     * any permission still missing for which the system shows no rationale sends the user to the
     * settings snackbar.
     */
    public Boolean permissionRequested = true;
    public Boolean needsSettings = false;
    public List<String> missingPermissions;

    public int selectedIndex = 0;
    /**
     * Incremented by verifyPermission for each permission already granted, so a value of 3 means
     * all three are held; requestStoragePermissions resets it to 0 on the paths where something is
     * still missing.
     */
    public int grantedCount = 0;
    /**
     * Created lazily by downloadMissingSuras from FileDownloader.getInstance with this activity
     * registered as a listener, and released by releaseDownloader.
     */
    public FileDownloader downloader;

    /**
     * Opens the player for the tapped position, but ignores taps while any download runs; without
     * permissions it requests them first with permissionState 2.
     */
    private void onItemClicked(@NonNull AdapterView parent, @NonNull View view, int position, long id)
    {
        selectedIndex = position;
        if (!downloading)
        {
            permissionState = 2;
            // Runtime permissions exist from API 23, and from API 30 on getSuraStoragePath uses
            // the app-specific directory, so the check is limited to API 23 through 29.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                if (!hasStoragePermissions()) {
                    requestStoragePermissions(selectedIndex);
                } else {
                    locateSelectedSura();
                }
            } else {
                locateSelectedSura();
            }
        }

    }

    /**
     * Probes real write access by creating and then deleting a file in the storage path; false for
     * a null path, a failed creation or any exception.
     */
    public boolean isStorageWritable()
    {
        String sdPath = getSuraStoragePath(this);
        boolean writeable = false;
        try
        {
            // ensureStorageDirectory runs only when the directory is missing, creating it together
            // with a .nomedia file.
            if (sdPath != null && ((new File(sdPath)).exists() || ensureStorageDirectory(this, "width")))
            {
                // A name taken from the current milliseconds is unlikely to exist already, so a
                // true result from createNewFile shows that the directory accepts new files.
                File temp = new File(sdPath, System.currentTimeMillis() + "");
                if (temp.createNewFile())
                {
                    temp.delete();
                    writeable = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("dev_testing", "exception " + e.getMessage());
            writeable = false;
        }
        return writeable;
    }

    /**
     * cancel(true) makes isCancelled true, which ends the read loop in doInBackground; a cancelled
     * AsyncTask then runs onCancelled instead of onPostExecute, so the panel reset done there does
     * not happen and the cancel button resets the UI itself.
     */
    public void cancelDownloadTask()
    {
        if (downloadTask != null)
        {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Cancels every queued batch download and unregisters this listener so no further callbacks
     * arrive; dropping the reference makes the next download-all fetch the instance and register
     * again.
     */
    public void releaseDownloader()
    {
        if (downloader != null)
        {
            downloader.cancelAll();
            downloader.removeListener(this);
            downloader = null;
        }
        if (downloadAllLayout != null)
            downloadAllLayout.setVisibility(View.GONE);
        downloading = false;
    }

    /**
     * All three must be granted, the same set that requestStoragePermissions checks and
     * onRequestPermissionsResult accepts.
     */
    public boolean hasStoragePermissions()
    {
        int eWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int eRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int eVibrate = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
        return (eWrite == PackageManager.PERMISSION_GRANTED) && (eRead == PackageManager.PERMISSION_GRANTED) && (eVibrate == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Deletes the file only if it exists; the result of delete is ignored.
     */
    public void removeFile(String path)
    {
        File currentFile = new File(path);
        if (currentFile.exists())
            currentFile.delete();
    }

    /**
     * Queues every suraList entry whose downloaded flag is false, with the target path sdPath +
     * reciterServer + "/" + fileName + ".mp3"; progress and completion come back through
     * onDownloadProgress and onDownloadFinished. If no entry is missing, nothing is queued, the
     * panel stays hidden and downloading is unchanged.
     */
    public void downloadMissingSuras()
    {

        if (!App.isNetworkAvailable(this))
        {
            showToast(getString(R.string.check_internet_connection));
            return;
        }

        // The reciter subdirectory has to exist before the downloader writes into it; mkdirs
        // creates the base directory and the subdirectory when needed.
        String serverPath = getSuraStoragePath(this) + reciterServer;

        File downloadedreciter = new File(serverPath);

        File fs = new File(sdPath);

        if (!downloadedreciter.exists())
        {
            if (fs.mkdirs())
                downloadedreciter.mkdirs();
            else
                downloadedreciter.mkdirs();
        }
        for (int index = 0; index < suraList.size(); index++)
        {
            if (suraList.get(index).downloaded == false)
            {
                downloadAllLayout.setVisibility(View.VISIBLE);

                String localPath = sdPath + reciterServer + "/" + suraList.get(index).fileName + ".mp3";
                // The downloader is fetched and the listener added only once per batch session, so
                // the loop does not register the activity again for each sura.
                if (downloader == null)
                {
                    downloader = FileDownloader.getInstance();
                    downloader.addListener(this);
                }
                downloading = true;
                // The sura name goes along with each request; the listener callbacks receive a
                // suraName that they show in progress text and toasts.
                downloader.download(suraList.get(index).url, localPath, suraList.get(index).name);
            }
        }
    }

    /**
     * Stored "appLocation" from a private per-installation preferences file, falling back to the
     * external storage root when it was never set.
     */
    public String getAppLocation()
    {
        SharedPreferences settings = getSharedPreferences("com.quran.labs.androidquran.per_installation", Context.MODE_PRIVATE);
        return settings.getString("appLocation", getExternalStorageRoot());
    }

    public String getExternalStorageRoot()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * From API 30 on, the app-specific external directory is used, ending with a separator. Below that, the
     * stored location gets "Muslim_Pro/quran_online/" appended. Null means there is no usable
     * storage, and callers must check for it.
     */
    public String getSuraStoragePath(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String path = context.getExternalFilesDir(null).toString();
            return path + File.separator;
        }
        else {
            String location = getAppLocation();

            // With external storage unmounted, the location is discarded if it is null, equals the
            // external root, or lies under the app's package path while the app-specific directory
            // is unavailable; any other stored location is kept.
            if (!isExternalStorageMounted()) {
                if ((location == null) || location.equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                        || ((location.contains("com.allevia.quranonline")) && (context.getExternalFilesDir(null) == null))) {
                    location = null;
                }
            }

            if (location != null) {
                String end = File.separator;
                // Makes sure there is a separator before the fixed suffix is added, for example
                // "/sdcard/x" becomes "/sdcard/x/".
                if (!location.endsWith(end)) {
                    location += end;
                }
                return location + "Muslim_Pro/quran_online/";
            } else {
                return null;
            }
        }
    }

    /**
     * Binds the views, hides both progress panels and wires the three buttons; it must run after
     * setContentView and before any download, because the handlers and the tasks use these fields.
     */
    public void initViews()
    {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");

        contentView = findViewById(android.R.id.content);

        suraListView = findViewById(R.id.lvVideo);
        suraItems = new ArrayList<>();

        cancelDownloadButton = findViewById(R.id.btn_cancel_download);
        cancelDownloadAllButton = findViewById(R.id.btn_cancel_download_all);
        downloadAllButton = findViewById(R.id.btn_download_all);
        downloadSuratText = findViewById(R.id.download_surat);
        downloadAllCurrentSuratText = findViewById(R.id.download_all_current_surat);
        downloadQaryText = findViewById(R.id.download_qary);


        txtProgressDownload = findViewById(R.id.txt_progress_download);
        totalProgress = findViewById(R.id.total_progress);

        downloadLayout = findViewById(R.id.Layoutdownload);

        downloadAllLayout = findViewById(R.id.Layoutdownload_all);

        downloadProgressBar = findViewById(R.id.progressBar_download);
        downloadAllProgressBar = findViewById(R.id.progressBar_download_all);

        downloadLayout.setVisibility(View.GONE);
        downloadAllLayout.setVisibility(View.GONE);

        reciterImage = findViewById(R.id.quran_recites);
        reciterNameText = findViewById(R.id.txtRecitesName);

        // Besides cancelling the task, this deletes the partial temp file and hides the panel
        // itself, since onPostExecute does not run for a cancelled task.
        cancelDownloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelDownloadTask();
                removeFile(sdPath + "temp.mp3");
                downloadLayout.setVisibility(View.GONE);
                downloading = false;
            }
        });

        // Cancels the whole batch; releaseDownloader also hides the batch panel.
        cancelDownloadAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                releaseDownloader();
                downloading = false;
            }
        });

        // Starts a batch only when no download is running; permissionState 1 lets
        // continueAfterPermission call downloadMissingSuras after a permission grant.
        downloadAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!downloading)
                {
                    permissionState = 1;
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                        if (!hasStoragePermissions()) {
                            requestStoragePermissions(selectedIndex);
                        } else {
                            downloadMissingSuras();
                        }
                    } else {
                        downloadMissingSuras();
                    }
                } else {
                    showToast(getString(R.string.downloading_is_ongoing));
                }

            }
        });
    }

    public boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reapplies the position and pixel offset stored by saveScrollPosition after the adapter has
     * been replaced.
     */
    public void restoreScrollPosition()
    {
        suraListView.getChildAt(0);
        suraListView.setSelectionFromTop(scrollPosition, scrollOffset);
    }

    /**
     * Returns true only when the storage directory exists or could be created and its .nomedia
     * file exists or could be created; false when there is no storage path.
     */
    public boolean ensureStorageDirectory(Context context, String mountProvider)
    {
        String sdPath = getSuraStoragePath(context);
        boolean success = false;
        if (sdPath == null)
        {
            return false;
        }
        File sdFile = new File(sdPath);
        if ((sdFile.exists()) && (sdFile.isDirectory()))
        {
            success = createNoMediaFile(sdPath);
        }
        else
        {
            boolean dirCreated = sdFile.mkdirs();
            if (dirCreated)
            {
                success = createNoMediaFile(sdPath);
            }
        }
        return success;
    }

    /**
     * Finds the first index whose name equals the selected item's name, stores that index as text
     * in currentSuraFileName, and opens the player at selectedIndex; on an empty list nothing
     * opens.
     */
    public void locateSelectedSura()
    {
        for (int i = 0; i < suraList.size(); i++)
        {
            ReciteItem item = suraList.get(selectedIndex);
            if (suraList.get(i).name.equals(item.name))
            {
                currentSuraFileName = String.valueOf(i);
                openPlayerActivity(selectedIndex);
                break;
            }
        }
    }

    /**
     * Shown after a permission request ends with a denial; OK clears permissionRequested and asks
     * again, so permissions now denied for good lead to the settings snackbar, while No just
     * closes the dialog.
     */
    public void showPermissionRationale() {
        androidx.appcompat.app.AlertDialog.Builder dBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);

        dBuilder.setTitle(R.string.permission_important);
        dBuilder.setMessage(getString(R.string.rejected_permissions))
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionRequested = false;
                        requestStoragePermissions(selectedIndex);
                    }
                })
                .setNegativeButton(R.string.txtNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dBuilder.show();
    }

    /**
     * The offset is the first visible child's top minus the list's top padding; for example a top
     * of 30 with padding 10 stores 20, and an empty list stores 0.
     */
    public void saveScrollPosition()
    {
        this.scrollPosition = suraListView.getFirstVisiblePosition();
        View v = suraListView.getChildAt(0);
        this.scrollOffset = (v == null) ? 0 : (v.getTop() - suraListView.getPaddingTop());
    }

    /**
     * Reuses one Toast: when toast or its view is null the call below throws and the catch builds
     * a new Toast, otherwise the existing one only gets new text.
     */
    public void showToast(String msg)
    {
        // On API 25 this method shows nothing at all.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
        {
            try
            {
                if (!isFinishing())
                {
                    toast.getView().isShown();
                    toast.setText(msg);
                }
            }
            catch (Exception e)
            {
                if (!isFinishing())
                {
                    toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
                }
            }
            if (!isFinishing())
            {
                // Any exception from show is swallowed, so a failing toast never interrupts the
                // caller.
                try
                {
                    toast.show();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * The snackbar action opens this app's system details settings page through a "package:" URI,
     * where permissions that can no longer be requested can be granted by hand.
     */
    public void showSettingsSnackbar() {
        Snackbar snackbar = Snackbar.make(
                contentView,
                getString(R.string.permission_important),
                Snackbar.LENGTH_LONG);
        snackbar.setAction("Setting",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.overlay_dark_60));
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Records the target file name before the task starts, because doInBackground and
     * onPostExecute build their paths from currentSuraFileName.
     */
    public void startDownload(String file, String title)
    {
        currentSuraFileName = title;
        downloadTask = new DownloadTask();
        downloadTask.execute(file);
    }

    /**
     * Resumes the action recorded in permissionState; the two download cases first probe writable
     * storage and ask the user to restart when it fails, and case 2 opens the player without that
     * probe.
     */
    public void continueAfterPermission() {
        switch (permissionState) {
            case 0:
                if (!isStorageWritable())
                {
                    showToast(getString(R.string.storage_permission_please_restart));
                }
                else
                {
                    startDownload(suraList.get(selectedIndex).url, suraList.get(selectedIndex).fileName);
                }
                break;
            case 1:
                if (!isStorageWritable())
                {
                    showToast(getString(R.string.storage_permission_please_restart));
                }
                else
                {
                    downloadMissingSuras();
                }
                break;
            case 2:
                locateSelectedSura();
            default:
                break;
        }
    }

    /**
     * An empty .nomedia file tells Android media scanners to skip the directory; true if the file
     * already exists or was created, false if creation fails or throws.
     */
    public boolean createNoMediaFile(String path)
    {
        File noMedia = new File(path + "/.nomedia");
        if (noMedia.exists())
        {
            return true;
        }
        else
        {
            try
            {
                return noMedia.createNewFile();
            }
            catch (IOException e)
            {
                return false;
            }
        }
    }

    /**
     * Batch progress for the current file, taken as a percent for the bar; for example 42 for sura
     * "X" shows "Downloading 42 % " followed by the of-string and "X".
     */
    @Override
    public void onDownloadProgress(int currentSura, int progress, String suraName) {
        downloadAllProgressBar.setProgress(progress);
        downloadAllCurrentSuratText.setText("Downloading " + progress + " % " + getString(R.string.of) + suraName);
    }

    /**
     * Called per finished file; refreshSuraList updates the downloaded flags and the download-all
     * button, and only the last file of a batch clears the flag and hides the panel.
     */
    @Override
    public void onDownloadFinished(String file, String localPath, boolean success, String suraName, boolean batchCompleted) {
        if (success) {
            showToast(getString(R.string.download_succeed) + " " + suraName);
        } else {
            showToast(getString(R.string.download_failed) + " " + suraName);
        }

        refreshSuraList();

        if (batchCompleted) {
            downloading = false;
            downloadAllLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the player the reciter name, storage path, server id, cached list string, selected
     * position under "RecitesAYA" and the decoded web link.
     */
    public void openPlayerActivity(int position)
    {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("RecitesName", reciterName);
        intent.putExtra("SDPath", sdPath);
        intent.putExtra("RecitesServer", reciterServer);
        intent.putExtra("Suralist", suraListPref);
        intent.putExtra("RecitesAYA", position);
        intent.putExtra("Web_link", webLink);

        startActivity(intent);
    }

    /**
     * Reparses the cached list string and rebuilds the row maps with keys "First", "Second" and
     * "isDownloaded", then installs a new adapter. In onCreate this runs before itemClickListener
     * is assigned, which is why onCreate builds a second adapter afterward.
     */
    public void refreshSuraList()
    {
        suraList.clear();
        suraList = new SuraParser().parse(reciterServer, suraListPref, sdPath, webLink);
        suraItems.clear();

        // Hidden first, then shown if any item is not downloaded; for example three items with one
        // missing leave the button visible.
        downloadAllButton.setVisibility(View.GONE);

        for (int i = 0; i < suraList.size(); i++)
        {
            HashMap<String, String> map = new HashMap<>();
            boolean isDownloaded = suraList.get(i).downloaded;
            if (isDownloaded == false)
                downloadAllButton.setVisibility(View.VISIBLE);
            map.put("First", suraList.get(i).number);
            map.put("Second", suraList.get(i).name);
            map.put("isDownloaded", Boolean.toString(isDownloaded));
            suraItems.add(map);
        }

        suraAdapter = new SuraListAdapter(this, suraItems, itemClickListener);
        suraListView.setAdapter(suraAdapter);
        suraListView.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the missing permissions through verifyPermission, then chooses a path: the settings
     * snackbar if a retry found a permission the system won't explain, an explanation dialog
     * followed by the system request, a direct system request, or continueAfterPermission when
     * nothing is missing.
     */
    public void requestStoragePermissions(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
        List<String> permissionWarnings = new ArrayList<>();
        // Kept in a field because the dialog's OK listener reads it later to issue the system
        // request.
        missingPermissions = new ArrayList<>();
        if (!verifyPermission(missingPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionWarnings.add("Write_storage");
            if (!permissionRequested) {
                needsSettings = true;
            }
        }
        if (!verifyPermission(missingPermissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionWarnings.add("Read_storage");
            if (!permissionRequested) {
                needsSettings = true;
            }
        }
        if (!verifyPermission(missingPermissions, Manifest.permission.VIBRATE)) {
            permissionWarnings.add("Vibrate");
            if (!permissionRequested) {
                needsSettings = true;
            }
        }

        if (needsSettings) {
            grantedCount = 0;
            needsSettings = false;
            showSettingsSnackbar();
        } else {
            if (grantedCount != 3) {
                grantedCount = 0;
                if (missingPermissions.size() > 0) {
                    // Warnings hold only missing permissions for which the system shows no
                    // rationale; when every missing permission has a rationale, the system request
                    // is made directly without this dialog.
                    if (permissionWarnings.size() > 0) {
                        String message = getString(R.string.Allow_sound_files) + " " + permissionWarnings.get(0);
                        for (int i = 1; i < permissionWarnings.size(); i++) {
                            message =  getString(R.string.WelcomeMsg) + "\n" + getString(R.string.Allow_sound_files);
                        }

                        androidx.appcompat.app.AlertDialog.Builder dBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        dBuilder.setCancelable(true);
                        dBuilder.setTitle(getString(R.string.permission_important));
                        dBuilder.setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(QuranSuraActivity.this, missingPermissions.toArray(new String[missingPermissions.size()]), permissionRequestCode);
                                    }
                                });
                        androidx.appcompat.app.AlertDialog dialog = dBuilder.create();
                        dialog.show();
                        // getButton returns the button only once the dialog is shown, so centering
                        // has to follow dialog.show().
                        Button buttonbackground = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonbackground.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        buttonbackground.setLayoutParams(params);

                    } else {
                        ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), permissionRequestCode);
                    }
                } else {
                    // Reached when nothing is missing, for example when all three permissions were
                    // already granted.
                    continueAfterPermission();
                }
            } else {
                continueAfterPermission();
            }
        }
    }

    /**
     * Orientation is locked to portrait except on API 26, where it is left unspecified, and any
     * exception from that request is ignored; this happens before super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch ( Exception e)
        {

        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        initViews();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Computed once here and reused by all download paths and passed to the player; it may be
        // null.
        sdPath = getSuraStoragePath(this);
        Bundle extras = getIntent().getExtras();

        reciterName = extras.getString("RecitesName");
        reciterServer = extras.getString("RecitesServer");
        webLink = extras.getString("Web_link");
        // The web link arrives encoded and is decoded with StringCipher before the parser and the
        // player use it.
        webLink = StringCipher.decode(webLink);

        imageUrl = extras.getString("ImgUrl");

        StatusBarHelper.loadImage(this, reciterImage, imageUrl);

        reciterNameText.setText(reciterName);
        // The list is built only if earlier code stored "qariloded" plus the server id as true;
        // otherwise a failure toast is shown and the list gets no adapter.
        boolean suralistLoaded = preferences.getBoolean("qariloded" + reciterServer, false);

        if (suralistLoaded)
        {
            suraListPref = preferences.getString("qarisuralist" + reciterServer, "");

            // Being offline only triggers a warning dialog; the list is still built from the
            // cached string.
            if (!App.isNetworkAvailable(this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.should_connect_to_internet));
                builder.setTitle(getString(R.string.network_problem));
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                AlertDialog mAlertDialog = builder.create();

                mAlertDialog.show();
            }

            refreshSuraList();

            // Listener the adapter uses for a row's download action: it needs a network
            // connection, refuses while any download runs and uses permissionState 0.
            itemClickListener = new SuraClickListener()
            {
                @Override
                public void onSuraClick(int position)
                {
                    if (!App.isNetworkAvailable(QuranSuraActivity.this))
                    {
                        showToast(getString(R.string.check_internet_connection));
                        return;
                    }

                    if (!downloading)
                    {
                        permissionState = 0;
                        currentSuraName = suraList.get(position).name;
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                            if (!hasStoragePermissions()) {
                                requestStoragePermissions(position);
                            } else {
                                startDownload(suraList.get(position).url, suraList.get(position).fileName);
                            }
                        } else {
                            startDownload(suraList.get(position).url, suraList.get(position).fileName);
                        }
                    }
                    else
                    {
                        showToast(getString(R.string.downloading_is_ongoing));
                    }
                }
            };

            suraAdapter = new SuraListAdapter(this, suraItems, itemClickListener);
            suraListView.setAdapter(suraAdapter);
            suraListView.setVisibility(View.VISIBLE);
            // Taps on the row itself go to onItemClicked, which opens the player instead of
            // downloading.
            suraListView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
        }
        else
        {
            showToast(getString(R.string.initializing_failed));
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the single task and releasing the batch downloader stops callbacks from
        // touching the views after destruction.
        toast = null;
        cancelDownloadTask();
        releaseDownloader();
        super.onDestroy();
    }

    // Checks one permission and records it as missing when it is not granted
    public boolean verifyPermission(@NonNull List<String> missingPermissions, String permission) {
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(permission);
            // Returns true for a granted permission; for a missing one it returns the rationale
            // flag, which the system gives as false both before the first request and after the
            // user chose not to be asked again.
            return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        // Not reset here; requestStoragePermissions clears it on its own paths.
        grantedCount++;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // All three start as granted and are overwritten by the results, so a permission
                // that was not part of this request counts as granted; for example, if only READ
                // was requested and granted, all three read as granted and the action resumes.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Any denial leads to the rationale dialog, which can start the request again.
                if ( perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    continueAfterPermission();
                } else {
                    showPermissionRationale();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Downloads one sura: onPreExecute saves the scroll position and shows the panel,
     * doInBackground streams the URL into temp.mp3 while publishing percents, and onPostExecute
     * renames the file into the reciter folder and rebuilds the list. The class is an inner class,
     * so it reads and writes the activity's fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadTask extends AsyncTask<String, String, Boolean>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            saveScrollPosition();

            downloadQaryText.setText(reciterName);
            downloadSuratText.setText(currentSuraName);

            downloadLayout.setVisibility(View.VISIBLE);

            downloadProgressBar.setProgress(0);
            downloadProgressBar.setMax(100);
            downloading = true;
        }

        @Override
        public Boolean doInBackground(String... f_url)
        {
            int count;
            try
            {
                // The first connection is used only to read the content length; the data is read
                // from a second stream opened with url.openStream.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // getContentLength gives -1 when the server sends no length, and then no progress
                // is published.
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                String serverPath = sdPath + reciterServer;
                File downloadedreciter = new File(serverPath);
                File fs = new File(sdPath);

                if (!downloadedreciter.exists())
                {
                    if (fs.mkdirs())
                        downloadedreciter.mkdirs();
                    else
                        downloadedreciter.mkdirs();
                }

                // Clears a leftover temp file from an earlier attempt and any existing copy of
                // this sura before writing.
                removeFile(sdPath + "temp.mp3");
                removeFile(sdPath + reciterServer + "/" + currentSuraFileName + ".mp3");

                // Output stream
                OutputStream output = new FileOutputStream(sdPath + "temp.mp3");

                byte data[] = new byte[1024];

                long total = 0;

                // Cancel ends the loop at the next read, so the serial task queue is freed.
                while (!isCancelled() && (count = input.read(data)) != -1)
                {
                    // total is a long, so total * 100 stays exact for large files; for example
                    // 512000 of 1024000 bytes publishes 50.
                    total += count;
                    // publishing the progress, when the server gave a length
                    if (fileLength > 0)
                        publishProgress("" + (int) ((total * 100) / fileLength));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();

            }
            catch (Exception e)
            {
                // Any failure while connecting, reading or writing ends the task with false and a
                // connection hint that onPostExecute appends to its failure toast.
                errorMessage = getString(R.string.check_internet_connection);
                return false;
            }

            return true;
        }

        /**
         * Progress arrives as a percent string and is parsed back into an int for the bar.
         */
        public void onProgressUpdate(String... progress)
        {
            downloadProgressBar.setProgress(Integer.parseInt(progress[0]));
            txtProgressDownload.setVisibility(View.VISIBLE);
            totalProgress.setVisibility(View.VISIBLE);
            txtProgressDownload.setText(progress[0]);
        }

        @Override
        public void onPostExecute(Boolean success)
        {
            // Resets and hides the progress panel and clears the flag before the result is
            // handled; a successful download is only kept once the rename into the reciter folder
            // succeeds.
            txtProgressDownload.setText("0");
            totalProgress.setVisibility(View.INVISIBLE);
            txtProgressDownload.setVisibility(View.INVISIBLE);
            downloading = false;
            downloadLayout.setVisibility(View.GONE);
            if (success)
            {
                if (renameFile(sdPath + "temp.mp3",
                        sdPath + reciterServer + "/" + currentSuraFileName + ".mp3"))
                {
                   refreshSuraList();
                   restoreScrollPosition();
                   showToast(getString(R.string.download_succeed));
                }else {
                    showToast(getString(R.string.download_failed));
                }
            }
            else
            {
                showToast(getString(R.string.download_failed) + " " + errorMessage);

            }

        }

        /**
         * File.renameTo reports failure by returning false rather than throwing.
         */
        public boolean renameFile(String oldName, String newName)
        {
            File sourceFile = new File(oldName);
            File destFile = new File(newName);
            return sourceFile.renameTo(destFile);
        }

    }
}
