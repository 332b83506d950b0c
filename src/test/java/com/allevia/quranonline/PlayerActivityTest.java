/*
 * Drives `PlayerActivity` together with a real `QuranPlaybackService` under Robolectric. `tap`
 * starts the activity the way the sura screen does and binds it to the service instance. `deliver`
 * then replays each service start the activity issued, because Robolectric records those starts
 * but does not run them. Clicks, notification actions, media keys and system broadcasts each go
 * through `deliver`, so the service handles them before the tests read the player state, the
 * notification and the activity's views.
 */
package com.allevia.quranonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player as a user drives it: a sura tap, the controls, the notification and the audio events. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The base URL for suras not on storage. No server listens there; the shadow media player only
     * needs each URL registered in `setUp`.
     */
    static final String WEB = "http://127.0.0.1:8089/";
    Application app;
    /**
     * `sd` is the storage root passed as `SDPath`, and `file` is sura 2's local copy under the
     * `afs` server folder.
     */
    String sd, file;
    ActivityController<PlayerActivity> ac;
    PlayerActivity activity;
    ServiceController<QuranPlaybackService> sc;
    QuranPlaybackService service;
    /**
     * Grows with every command, so each `startCommand` call in a test gets a new id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sd = app.getFilesDir() + "/";
        file = sd + "afs/002.mp3";
        new File(sd + "afs").mkdirs();
        // An empty file is enough to make sura 2 count as downloaded, so it plays from storage
        // while suras 1 and 3 play from `WEB`.
        new File(file).createNewFile();
        for (String s : new String[] {file, WEB + "001.mp3", WEB + "003.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    /** Taps sura `index` of 1,2,3 (002 downloaded) the way the sura screen sends it. */
    void tap(int index) {
        // Built but not created yet, so the binder can be registered before the activity binds.
        sc = Robolectric.buildService(QuranPlaybackService.class);
        service = sc.get();
        // Makes the activity's `bindService` connect to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuranPlaybackService.class), service.binder);
        Intent i = new Intent(app, PlayerActivity.class).putExtra("RecitesName", "Afasy").putExtra("SDPath", sd)
                .putExtra("RecitesServer", "afs").putExtra("Suralist", "1,2,3").putExtra("RecitesAYA", index).putExtra("Web_link", WEB);
        ac = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        activity = ac.get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("PLAY_NEW_MEDIA", start.getAction());
        // Creates the service with the activity's intent, then runs that intent and any that
        // follow as start commands.
        sc.withIntent(start).create();
        deliver(start);
    }

    /** Hands the service the intents the app started it with, as the system would. */
    void deliver(Intent i) {
        // Keeps taking the next recorded service start until none is left, so starts issued while
        // handling a command are also run. `deliver(null)` skips the loop and only idles the main
        // looper.
        for (; i != null; i = shadowOf(app).getNextStartedService())
            sc.withIntent(i).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(PendingIntent p) {
        deliver(shadowOf(p).getSavedIntent());
    }

    /** A media key, handed to the session's callback as the system does (Robolectric's session routes none). */
    void key(int code) {
        // Reads the callback out of the compat session's internal implementation through
        // reflection.
        MediaSessionCompat.Callback cb = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.mediaSession, "mImpl"), "getCallback");
        cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        deliver(null);
    }

    void click(View v) {
        v.performClick();
        // A click may start the service with a new command; this hands that command over and runs
        // the resulting UI updates.
        deliver(shadowOf(app).getNextStartedService());
    }

    void assertShows(String title, int icon, int status) {
        assertEquals(title, activity.titleView.getText().toString());
        // Compares the resource id the play button's drawable was created from: pause while
        // playing, play arrow while paused.
        assertEquals(icon, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(status), activity.statusView.getText().toString());
    }

    void assertSource(String s) {
        assertEquals(DataSource.toDataSource(s), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void tapSuraPlaysItAndShowsItsNotification() {
        tap(1);
        // All three suras from `Suralist` are queued.
        assertEquals(3, service.playlist.size());
        // The source is the local file, not the web URL, because sura 2 is on storage.
        assertSource(file);
        assertTrue(service.isPlaying());
        assertShows("Al-Baqarah", R.drawable.ic_pause_black_18dp, R.string.playing);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Al-Baqarah", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The playing notification has four buttons. The test below uses them as previous, pause,
        // next and stop at indices 0 to 3.
        assertEquals(4, n.actions.length);
    }

    @Test
    public void controlsFromTheActivity() {
        tap(1);
        click(activity.playButton);
        assertFalse(service.isPlaying());
        assertShows("Al-Baqarah", R.drawable.ic_play_arrow_black_18dp, R.string.paused);
        // `fromUser` is true, so the seek counts as the user's; after the command is delivered,
        // the player resumes at 30 000 ms.
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 30000, true);
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(service.isPlaying());
        assertEquals(30000, service.mediaPlayer.getCurrentPosition());
        click(activity.nextButton);
        // Sura 3 is not on storage, so it streams from the web URL.
        assertSource(WEB + "003.mp3");
        assertShows("Aal-E-Imran", R.drawable.ic_pause_black_18dp, R.string.playing);
        click(activity.prevButton);
        // From index 2, Previous goes back to index 1.
        assertEquals(1, service.currentIndex);
        click(activity.stopButton);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationAndMediaKeys() {
        tap(1);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        // Button 1 of the playing notification pauses.
        send(playing.actions[1].actionIntent);
        assertFalse(service.isPlaying());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The paused notification is read back by its id. There, button 0 resumes playback.
        Notification paused = shadowOf(nm).getNotification(QuranPlaybackService.NOTIFICATION_ID);
        send(paused.actions[0].actionIntent);
        assertTrue(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(2, service.currentIndex);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, service.currentIndex);
        // The playing notification's old pending intents still act after it was replaced: 0 moves
        // back (1→0), 2 moves forward (0→1) and 3 stops.
        send(playing.actions[0].actionIntent);
        assertEquals(0, service.currentIndex);
        send(playing.actions[2].actionIntent);
        assertEquals(1, service.currentIndex);
        send(playing.actions[3].actionIntent);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSystemDestroyReleasesTheServiceAndStopWhileUnboundStartsNothing() {
        tap(1);
        // The activity is destroyed without `finish`, as the system would do.
        ac.pause().stop().destroy();
        assertFalse(activity.isFinishing());
        // Destroying the activity must unbind from the service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The static `volumeSpeaker` is cleared, so it no longer refers to the destroyed
        // activity's view.
        assertNull(PlayerActivity.volumeSpeaker);
        tap(1);
        activity.serviceConnection.onServiceDisconnected(null);
        activity.stopButton.performClick();
        // With the connection reported lost, Stop starts no service command. Instead it records a
        // `stopService` for `QuranPlaybackService`.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(QuranPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void headsetUnplugPausesAndACallKeepsItFromStarting() {
        tap(1);
        // A headset unplug must pause playback and show the `headsetUnPlugged` toast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliver(null);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.headsetUnPlugged), ShadowToast.getTextOfLatestToast());
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        // During a call, Play leaves the player paused and shows the `active_call` toast.
        click(activity.playButton);
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.active_call), ShadowToast.getTextOfLatestToast());
        assertShows("Al-Baqarah", R.drawable.ic_play_arrow_black_18dp, R.string.paused);
    }

    @Test
    public void speakerPanelAndMute() {
        tap(1);
        AudioManager am = app.getSystemService(AudioManager.class);
        // Volume is set to 5 so the mute step below has something to lower.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The speaker button toggles the volume panel between visible and gone.
        activity.speakerButton.performClick();
        assertEquals(View.VISIBLE, activity.speakerLayout.getVisibility());
        activity.speakerButton.performClick();
        assertEquals(View.GONE, activity.speakerLayout.getVisibility());
        // The first touch mutes (volume 0, muted icon).
        activity.volumeSpeaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_muted, shadowOf(activity.volumeSpeaker.getDrawable()).getCreatedFromResId());
        activity.volumeSpeaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The second touch restores maximum volume, not the earlier 5.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void statusUpdateOnReturnBringsBackAPauseMadeMeanwhile() {
        tap(1);
        // While the activity is paused, it does not track the service.
        ac.pause();
        // Advances the main looper 65 s of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        send(shadowOf(service).getLastForegroundNotification().actions[1].actionIntent);
        // The pause made meanwhile is not shown yet; the activity still says playing.
        assertShows("Al-Baqarah", R.drawable.ic_pause_black_18dp, R.string.playing);
        ac.resume();
        // On resume, the activity starts the service with a status request; delivering it brings
        // the views up to date.
        deliver(shadowOf(app).getNextStartedService());
        assertShows("Al-Baqarah", R.drawable.ic_play_arrow_black_18dp, R.string.paused);
        assertEquals(120000, activity.seekBar.getMax());
        assertEquals(65000, activity.seekBar.getProgress());
        // 65 000 ms shows as `01:05`, and the 120 000 ms duration as `02:00`.
        assertEquals("01:05", activity.currentTimeView.getText().toString());
        assertEquals("02:00", activity.durationView.getText().toString());
    }
}
