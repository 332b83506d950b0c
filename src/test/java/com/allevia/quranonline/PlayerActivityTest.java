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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

/** The player as a user drives it: a sura tap, the controls, the notification and the audio events. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String WEB = "http://127.0.0.1:8089/";
    Application app;
    String sd, file;
    ActivityController<PlayerActivity> ac;
    PlayerActivity activity;
    ServiceController<QuranPlaybackService> sc;
    QuranPlaybackService service;
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sd = app.getFilesDir() + "/";
        file = sd + "afs/002.mp3";
        new File(sd + "afs").mkdirs();
        new File(file).createNewFile();
        for (String s : new String[] {file, WEB + "001.mp3", WEB + "003.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    /** Taps sura `index` of 1,2,3 (002 downloaded) the way the sura screen sends it. */
    void tap(int index) {
        sc = Robolectric.buildService(QuranPlaybackService.class);
        service = sc.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuranPlaybackService.class), service.binder);
        Intent i = new Intent(app, PlayerActivity.class).putExtra("RecitesName", "Afasy").putExtra("SDPath", sd)
                .putExtra("RecitesServer", "afs").putExtra("Suralist", "1,2,3").putExtra("RecitesAYA", index).putExtra("Web_link", WEB);
        ac = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        activity = ac.get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("PLAY_NEW_MEDIA", start.getAction());
        sc.withIntent(start).create();
        deliver(start);
    }

    /** Hands the service the intents the app started it with, as the system would. */
    void deliver(Intent i) {
        for (; i != null; i = shadowOf(app).getNextStartedService())
            sc.withIntent(i).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(PendingIntent p) {
        deliver(shadowOf(p).getSavedIntent());
    }

    void key(int code) {
        deliver(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    void click(View v) {
        v.performClick();
        deliver(shadowOf(app).getNextStartedService());
    }

    void assertShows(String title, int icon, int status) {
        assertEquals(title, activity.titleView.getText().toString());
        assertEquals(icon, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(status), activity.statusView.getText().toString());
    }

    void assertSource(String s) {
        assertEquals(DataSource.toDataSource(s), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void tapSuraPlaysItAndShowsItsNotification() {
        tap(1);
        assertEquals(3, service.playlist.size());
        assertSource(file);
        assertTrue(service.isPlaying());
        assertShows("Al-Baqarah", R.drawable.ic_pause_black_18dp, R.string.playing);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Al-Baqarah", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, n.actions.length);
    }

    @Test
    public void controlsFromTheActivity() {
        tap(1);
        click(activity.playButton);
        assertFalse(service.isPlaying());
        assertShows("Al-Baqarah", R.drawable.ic_play_arrow_black_18dp, R.string.paused);
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 30000, true);
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(service.isPlaying());
        assertEquals(30000, service.mediaPlayer.getCurrentPosition());
        click(activity.nextButton);
        assertSource(WEB + "001.mp3");
        assertShows("Al-Fatihah", R.drawable.ic_pause_black_18dp, R.string.playing);
        click(activity.prevButton);
        assertEquals(1, service.currentIndex);
        click(activity.stopButton);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationAndMediaKeys() {
        tap(1);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        send(playing.actions[1].actionIntent);
        assertFalse(service.isPlaying());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification paused = shadowOf(nm).getNotification(QuranPlaybackService.NOTIFICATION_ID);
        send(paused.actions[0].actionIntent);
        assertTrue(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, service.currentIndex);
        send(playing.actions[3].actionIntent);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
