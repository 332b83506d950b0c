/*
 * Checks `QuranPlaybackService` rules by driving it with start intents while advancing the
 * Robolectric main looper. `play` writes the three playback preferences and starts a fresh service
 * on a three-sura web playlist. `send` issues a control action. Status broadcasts on
 * `from_service_to_activity` are collected in `got`, and `last` reads them back by `service_type`.
 * The tests cover what happens at the end of a track, skipping past either end of the list, and
 * the position and flags carried by the broadcasts.
 */
package com.allevia.quranonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback rules: end of track, the ends of the list, pause/resume and the status broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class QuranPlaybackServiceTest {
    static final String WEB = "http://127.0.0.1:8089/";
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<QuranPlaybackService> sc;
    QuranPlaybackService s;
    /**
     * Every status broadcast of the current test, oldest first.
     */
    List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        for (int n = 1; n <= 3; n++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB + "00" + n + ".mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        App.activate();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("from_service_to_activity"));
    }

    /** Starts sura `index` of 1,2,3 with the player's intent and the given Shuffle, repeat and loop settings. */
    void play(int index, boolean shuffle, boolean repeat, boolean loop) {
        // Destroys the previous service first, so only one instance plays and broadcasts at a
        // time.
        if (sc != null) sc.destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Shuffle", shuffle)
                .putBoolean("repeat", repeat).putBoolean("loop", loop).commit();
        // `SDPath` `"/none/"` holds no suras, so every track streams from `WEB`. Here the start
        // position is given as `songIndex`.
        sc = Robolectric.buildService(QuranPlaybackService.class, new Intent("PLAY_NEW_MEDIA").putExtra("Suralist", "1,2,3")
                .putExtra("RecitesServer", "afs").putExtra("songIndex", index).putExtra("SDPath", "/none/").putExtra("Web_link", WEB))
                .create().startCommand(0, 1);
        s = sc.get();
        // Runs the pending main-thread work, including preparation, without advancing the clock.
        idle(0);
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void send(String action) {
        // Actions get the `com.allevia.quran.` prefix, and all commands after the first use start
        // id 2.
        sc.withIntent(new Intent("com.allevia.quran." + action)).startCommand(0, 2);
        idle(0);
    }

    /** The index playing after sura `index` reaches its end, or -1 when nothing plays. */
    int afterEnd(int index, boolean shuffle, boolean repeat, boolean loop) {
        play(index, shuffle, repeat, loop);
        // 10.5 s is just past the 10 s track, so its completion has run.
        idle(10500);
        return s.isPlaying() ? s.currentIndex : -1;
    }

    int afterSkip(int index, String action, boolean loop) {
        play(index, true, false, loop);
        send(action);
        assertTrue(s.isPlaying());
        return s.currentIndex;
    }

    Intent last(int type) {
        // Scans from the newest broadcast back, so it returns the latest one of that type, or null
        // if there is none.
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getIntExtra("service_type", -1) == type) return got.get(i);
        return null;
    }

    @Test
    public void endOfTrackRepeatsOrMovesOnOrStops() {
        // Traces from the second of three suras. With repeat, sura 1 plays again. With `Shuffle`
        // only, playback moves to 2. With neither, it stops.
        assertEquals(1, afterEnd(1, true, true, false));
        assertEquals(2, afterEnd(1, true, false, false));
        assertEquals(-1, afterEnd(1, false, false, false));
        // At the last sura, playback stops unless loop is on, in which case it wraps to 0.
        assertEquals(-1, afterEnd(2, true, false, false));
        assertEquals(0, afterEnd(2, true, false, true));
        assertNotNull(last(3));
    }

    @Test
    public void skipStopsAtTheEndsUnlessLooping() {
        // Next at the last sura stays at 2 unless loop wraps it to 0; Previous at the first is
        // mirrored the same way.
        assertEquals(2, afterSkip(2, "ACTION_NEXT", false));
        assertEquals(0, afterSkip(2, "ACTION_NEXT", true));
        assertEquals(0, afterSkip(0, "ACTION_PREVIOUS", false));
        assertEquals(2, afterSkip(0, "ACTION_PREVIOUS", true));
        play(0, true, false, true);
        idle(2000);
        send("ACTION_PAUSE");
        send("ACTION_PLAY_PAUSE");
        send("ACTION_PREVIOUS");
        assertEquals(2, s.currentIndex);
        // After a pause and resume 2 s in, Previous with loop wraps from 0 to 2 and starts the new
        // sura from position 0.
        assertEquals(0, s.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void pauseAndResumeKeepThePositionAndBroadcastIt() {
        play(0, true, false, false);
        assertTrue(last(0).getBooleanExtra("playing", false));
        assertEquals("Al-Fatihah", last(0).getStringExtra("songTitle"));
        idle(4000);
        // Type 2 carries position and duration in whole seconds: 4000 ms gives 4 and 10 000 ms
        // gives 10.
        assertEquals(4, last(2).getIntExtra("mediaPosition", 0));
        assertEquals(10, last(2).getIntExtra("mediaDuration", 0));
        send("ACTION_PAUSE");
        idle(3000);
        Intent paused = last(1);
        assertFalse(paused.getBooleanExtra("playing", true));
        // The paused broadcast still reports 4 after 3 more seconds, because the position holds
        // while paused.
        assertEquals(4, paused.getIntExtra("mediaPosition", 0));
        assertEquals(10, paused.getIntExtra("mediaDuration", 0));
        assertEquals("Al-Fatihah", paused.getStringExtra("songTitle"));
        // Cleared so the assertions below only see broadcasts sent after the resume.
        got.clear();
        send("ACTION_PLAY_PAUSE");
        assertEquals(4000, s.mediaPlayer.getCurrentPosition());
        assertNotNull(last(0));
        send("ACTION_STATUS_UPDATE");
        // While playing, a status request answers with type 0 as its last broadcast.
        assertEquals(0, got.get(got.size() - 1).getIntExtra("service_type", -1));
    }
}
