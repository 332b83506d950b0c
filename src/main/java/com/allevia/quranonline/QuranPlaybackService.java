/*
 * Plays a playlist of tracks in the background with MediaPlayer, keeps a foreground media
 * notification and a MediaSessionCompat in step with playback, and reports state to the player
 * screen through local broadcasts. Start intents go from onStartCommand to handleIntent:
 * PLAY_NEW_MEDIA builds the playlist, and the other actions map to skipForward, skipBack,
 * pausePlayback, startPlayback and the rest. Media buttons arrive through the session callback and
 * reach the same methods. Loading runs loadCurrentTrack, then preparePlayer, then loadTrack, whose
 * prepareAsync ends in onPrepared calling startPlayback; onCompletion then stops the track and
 * replays it or moves on. currentIndex, resumePosition, shouldPlay and mediaPlayer are shared by
 * all these paths. onCreate must run first, since it sets preferences, notificationManager and
 * mediaSession, which later methods use without null checks.
 */
package com.allevia.quranonline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.PlaylistProvider;

/**
 * preparePlayer registers this instance for the prepared, completion, error and seek-complete
 * callbacks. requestAudioFocus and abandonFocus pass it to AudioManager as the focus listener.
 */
public class QuranPlaybackService extends Service
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
      MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
      AudioManager.OnAudioFocusChangeListener {

   // Id shared by the playing and paused notifications
   public static final int NOTIFICATION_ID = -908767821;

   /**
    * Null until preparePlayer creates it, and null again after releasePlayer. Several control
    * methods treat null as nothing loaded and call loadCurrentTrack, which creates it.
    */
   public MediaPlayer mediaPlayer;
   /**
    * Playlist position of the current track. The skip methods keep it within 0..playlist.size()-1,
    * but handleIntent takes it straight from the songIndex extra.
    */
   public int currentIndex = 0;
   /**
    * Each entry is read by key: songPath is passed to setDataSource and songTitle becomes
    * songTitle. The whole list is replaced on each PLAY_NEW_MEDIA.
    */
   public  ArrayList<HashMap<String, String>> playlist = new ArrayList<HashMap<String, String>>();
   public  String songTitle;
   /**
    * reciterServer, webLink, sdPath and surahList hold the PLAY_NEW_MEDIA extras and are passed
    * together to PlaylistProvider.buildPlaylist.
    */
   public String reciterServer;
   public String webLink;
   public String sdPath = "";
   public String surahList = "";
   public  PlaylistProvider playlistProvider;

   // Binder given to clients
   public final IBinder binder = new LocalBinder();

   /**
    * Returned from onBind so that a client in the same process can call getService and use this
    * instance's public methods and fields directly.
    */
   public class LocalBinder extends Binder {
      public QuranPlaybackService getService() {
         // Return this service instance so clients can call public methods
         return QuranPlaybackService.this;
      }
   }

   /**
    * Every bind gets the same binder instance; binding itself does not load or start anything.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return binder;
   }

   /**
    * Default shared preferences, set in onCreate. saveProgress writes to them and loadPreferences
    * reads the playback flags from them.
    */
   public SharedPreferences preferences;

   /**
    * Set once by loadAlbumArt. It stays null if decoding fails, and the notifications are then
    * built without a large icon.
    */
   public Bitmap albumArt;
   public NotificationManager notificationManager;
   /**
    * Both builders are created lazily by showNotification and buildPausedNotification and then
    * reused, so later calls change only the content text and the large icon.
    */
   public NotificationCompat.Builder playingNotification;
   public NotificationCompat.Builder pausedNotification;

   // Used to pause/resume MediaPlayer
   public int resumePosition;
   /**
    * Set by requestAudioFocus. abandonFocus skips the system call while this is still null.
    */
   public AudioManager audioManager;

   public int pendingState = 0;
   /**
    * Both values are in seconds. startPlayback divides getDuration by 1000, and the progress loop
    * and broadcastState(1) divide the current position by 1000; these are the values sent to the
    * screen.
    */
   public int mediaDuration, mediaPosition;
   /**
    * Set once showNotification has put the service in the foreground. handleIntent checks it so
    * that a later PLAY_NEW_MEDIA does not call startForeground again.
    */
   public boolean notificationShown = false;
   /**
    * Read from the repeat preference and changed by the update-repeat action. onCompletion checks
    * it before playNext, so repeat wins.
    */
   public boolean repeatTrack = false;
   public MediaSessionCompat mediaSession;
   public boolean sessionCreated = false;
   /**
    * Loaded from the Shuffle preference key, defaulting to true. When it is false, completion
    * stops the track without advancing.
    */
   public boolean playNext = true;
   /**
    * Loaded from the loop preference. It lets skipForward wrap from the last track to the first,
    * and skipBack from the first to the last.
    */
   public boolean loopEnabled = false;
   /**
    * Cleared by the pause and stop paths and set when playback starts. On AUDIOFOCUS_GAIN it
    * decides whether resumePlayback runs, so a track the user paused stays paused when focus
    * returns.
    */
   public boolean shouldPlay = true;
   public AssetFileDescriptor assetFd;
   /**
    * Non-null only while the one-second progress loop is scheduled; cancelProgressUpdates sets it
    * back to null.
    */
   public Handler progressHandler;
   /**
    * Registered in onCreate and unregistered in onDestroy.
    */
   public BroadcastReceiver noisyReceiver;

   // Change to the next track
   public void skipForward() {
      // With a 3-track playlist, index 1 moves to 2. At index 2 the index wraps to 0 only if
      // loopEnabled; otherwise nothing happens and the current track keeps its state.
      if (currentIndex < (playlist.size() - 1)) {
         // index is in range, so change to the new track
         currentIndex = currentIndex + 1;
         // stopCurrentTrack saves a playing position, broadcasts state 3 and zeroes
         // resumePosition, so the next track starts from its beginning.
         stopCurrentTrack();
         // Loading is asynchronous; playback begins later in onPrepared.
         loadCurrentTrack();
      } else if (loopEnabled) {
         // end of list, so go back to beginning
         stopCurrentTrack();
         currentIndex = 0;
         loadCurrentTrack();
      }

   }

   /**
    * Continues the existing player from resumePosition. With no player it loads the current track
    * from scratch instead, and during a call or while already playing it does nothing.
    */
   public void resumePlayback() {

      if (mediaPlayer == null) {
         loadCurrentTrack();
      } else if (isInCall(this) || isPlaying()) {
         // Don't start the transport if there's a call in progress or it is already playing
      } else {
         mediaPlayer.start();
         // start runs before seekTo, so resumePosition, in milliseconds, is applied to the running
         // player.
         mediaPlayer.seekTo(resumePosition);
         mediaPlayer.setVolume(1.0f, 1.0f);
         shouldPlay = true;
         // Refreshes songTitle from the playlist and reposts the playing notification under the
         // same id.
         updateNotificationTitle();

         // The screen only hears about the change when App.isActive() returns true.
         if (App.isActive()) {
            broadcastState(0);
         }
         // Restarts the one-second loop that the pause and stop paths cancelled.
         startProgressUpdates();
         updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
      }
   }

   // Change to the previous track
   public void skipBack() {
      // Mirror of skipForward: index 0 wraps to playlist.size()-1 only when loopEnabled, for
      // example to index 4 in a 5-track list.
      if (currentIndex > 0) {
         // index is in range
         stopCurrentTrack();
         currentIndex = currentIndex - 1;
         loadCurrentTrack();
      } else if (loopEnabled) {
         // at the beginning of the list, so advance to the end
         stopCurrentTrack();
         currentIndex = playlist.size() - 1;
         loadCurrentTrack();
      }
   }

   // Stop playback completely
   public void stopPlayback() {
      // Leaves the player stopped rather than released. The notification switches to the paused
      // layout and the session reports STATE_PAUSED.
      if (mediaPlayer == null) {
         // nothing to do
      } else {
         if (isPlaying()) {
            // The position is saved before seekTo(0), so the stored value is where playback
            // stopped.
            saveProgress(currentIndex, mediaPlayer.getCurrentPosition());
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
         } else {
            // When not playing, for example when called from onCompletion, the saved position for
            // this index is reset to 0, so the next start is from the beginning.
            saveProgress(currentIndex, 0);
            mediaPosition = 0;
         }

         // Sends state 3 to the screen and zeroes resumePosition, so a later start from this point
         // begins at 0.
         broadcastState(3);
         resumePosition = 0;
         cancelProgressUpdates();
         shouldPlay = false;
         // updateNotification posts the paused layout through notify; the service stays in the
         // foreground.
         updateNotification();
         updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
      }
   }

   // Pause playback.
   public void pausePlayback() {
      // Does nothing unless the player is actually playing, so a second pause, or a pause with no
      // player, has no effect.
      if (isPlaying()) {
         saveProgress(currentIndex, mediaPlayer.getCurrentPosition());
         shouldPlay = false;
         // resumePosition is the point, in milliseconds, that resumePlayback and startPlayback
         // later seek back to.
         resumePosition = mediaPlayer.getCurrentPosition();
         mediaPlayer.pause();

         if (App.isActive()) {
            broadcastState(1);
         }
            updateNotification();
         cancelProgressUpdates();
         updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
      }
   }

   // Save the current progress so we can pick up from this point next time
   public void saveProgress(int index, int location) {
      // Writes both keys through one editor and applies them asynchronously. index is the playlist
      // position and location is in milliseconds.
      SharedPreferences.Editor sharedEdit = preferences.edit();
      sharedEdit.putInt("saved_audio_index", index);
      sharedEdit.putInt("saved_media_position", location);
      sharedEdit.apply();
   }

   // Start playback of a new track
   public void startPlayback() {
      // The progress loop starts first, even on the branches that then only load a track or refuse
      // to start.
      startProgressUpdates();
      if (mediaPlayer == null ) {
         // The media player has never been initialized for this track
         loadCurrentTrack();
         // Playback will start in the OnPrepared listener.
      } else if (isInCall(this) || isPlaying()) {
         // don't start the transport if there's a call in progress or it is already playing
         broadcastState(7);
      } else {
         // mediaPlayer is already prepared, so start playback
         mediaPlayer.start();
         // Duration is kept in whole seconds; for example, 185400 ms becomes 185.
         mediaDuration = mediaPlayer.getDuration() / 1000;
         shouldPlay = true;

         // Should we resume or restart
         if (resumePosition < mediaDuration*1000) {
            // Seeks only when resumePosition lies before the end. With mediaDuration 185, a
            // resumePosition of 120000 is applied, while 185500 is not below 185000, so playback
            // stays at the start.
            mediaPlayer.seekTo(resumePosition);
         }

         // Save the active parameters for this file in the preferences
         saveProgress(currentIndex, mediaPlayer.getCurrentPosition());

         if (App.isActive()) {
            // Notify the UI while it is active
            broadcastState(0);
         }
         // Session state and notification text are refreshed after the screen broadcast.
         // updateMediaMetadata then publishes the duration, since the player is now playing.
         updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
         updateNotificationTitle();
         updateMediaMetadata();
      }
   }

   /**
    * Drops every pending callback on the handler, then nulls it so the next startProgressUpdates
    * creates a fresh Handler.
    */
   public void cancelProgressUpdates() {
       if (progressHandler != null) {
           progressHandler.removeCallbacksAndMessages(null);
           progressHandler = null;
       }
   }

   /**
    * Each call posts another runnable that reschedules itself. A loop ends only when
    * cancelProgressUpdates removes the callbacks from the handler.
    */
   public void startProgressUpdates() {
       if (progressHandler == null) {
           // The no-argument Handler uses the looper of the thread that calls this method.
           progressHandler = new Handler();
       }

       progressHandler.post(new Runnable() {
           @Override
           public void run() {
               // The position is broadcast only while playing and while App.isActive() is true; on
               // other ticks the runnable only reschedules itself.
               if (mediaPlayer != null && App.isActive() && isPlaying()) {
                   mediaPosition = (mediaPlayer.getCurrentPosition()/1000);
                   broadcastState(2);
               }
               // Reschedules through the field. cancelProgressUpdates removes this runnable before
               // it nulls the field.
               progressHandler.postDelayed(this, 1000);
           }
       });
   }

   // Handle seek request from the UI.
   public void handleSeek(Intent intent) {

      // The seekPosition extra is passed to seekTo as milliseconds; when the extra is missing,
      // mediaPosition is used instead.
      int seekTo = intent.getIntExtra("seekPosition", mediaPosition);
      if (mediaPlayer != null) {
         // resumePosition is set first so that, when paused, resumePlayback starts the player and
         // then seeks to the new point.
         resumePosition = seekTo;
         if (isPlaying()) {
            mediaPlayer.seekTo(seekTo);
         } else {
            resumePlayback();
         }
      }
   }

   // Send a status update to the player screen
   public void sendStatusUpdate() {
      // Lets the screen ask for the current state. A paused player sends state 1 with position and
      // duration, a playing one sends state 0, and nothing is sent when no player exists.
      if (mediaPlayer != null) {
         if (!isPlaying()) {
            // transport is paused
            broadcastState(1);
         } else {
            // Send an update message
            broadcastState(0);
         }
         updateMediaMetadata();
      }
   }

   /**
    * Returns true when focus was never requested, because audioManager is null, or when an
    * exception is thrown. A caller sees false only when the system does not grant the abandon.
    */
   public boolean abandonFocus() {

      boolean abandon = true;

      try {
         if (audioManager != null) {
            int result = audioManager.abandonAudioFocus(this);
            abandon = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
         }
      } catch (Exception e) {
         // ignore
      }
      return abandon;
   }

   // Remove the service notification
   public void cancelNotification() {
      // Cancels the notification by the shared id; stopForeground(true) then also removes the
      // foreground notification.
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(NOTIFICATION_ID);
      stopForeground(true);
   }

   /**
    * Asks for lasting focus on the music stream with this service as listener.
    */
   public boolean requestAudioFocus() {
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
   }

   @Override
   public void onAudioFocusChange(int focusChange) {
      // Transient and permanent loss both only pause the player and remember the position. They
      // leave shouldPlay unchanged, save no progress and do not notify the screen, so a later gain
      // resumes. Other focus values, such as can-duck loss, have no effect.
      switch (focusChange) {

         case AudioManager.AUDIOFOCUS_LOSS:
         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Lost focus, so pause
            if (isPlaying()) {
               resumePosition = mediaPlayer.getCurrentPosition();
               mediaPlayer.pause();
            }
            break;

         case AudioManager.AUDIOFOCUS_GAIN:
            // With no player, gaining focus loads and plays the current track.
            if (mediaPlayer == null) {
               loadCurrentTrack();
            } else if (isInCall(this) || isPlaying()) {
               // Don't start playback if there's a call in progress or it is already playing
            } else {
               // shouldPlay stays true through a focus loss but is false after a user pause or
               // stop, so only playback interrupted by focus loss resumes.
               if (shouldPlay) {
                  resumePlayback();
               }
            }
            break;
      }
   }

   /**
    * Handle Broadcasts
    */

   public class NoisyReceiver extends BroadcastReceiver {

      /**
       * onCreate creates one instance and registers it for ACTION_AUDIO_BECOMING_NOISY.
       */
      public NoisyReceiver() { }

      @Override
      public void onReceive(Context context, Intent intent) {
         // Reacts only to the becoming-noisy action, such as headphones being unplugged. State 4
         // is sent even if nothing was playing.
         if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // Pause the mediaPlayer since the headphones have been detached
            pausePlayback();
            broadcastState(4);
         }
      }
   }

   // Send a status update to the player screen
   public void broadcastState(int state) {
      // Every message carries service_type and songTitle and is sent through
      // LocalBroadcastManager, so only receivers in this process get it. State 0 adds
      // playing=true; state 1 adds playing=false with the duration and a freshly read position;
      // state 2 adds the duration and the cached position. Codes 3, 4, 5, 7 and 8 carry only the
      // common extras.
      Intent intent = new Intent("from_service_to_activity");
      intent.putExtra("service_type", state);
      intent.putExtra("songTitle", songTitle);

      if (state == 0) {
         intent.putExtra("playing",true);

      } else if (state == 1) {

         // Guards the position read for when the player is null or getCurrentPosition throws; the
         // cached mediaPosition is then sent unchanged.
         try {
            mediaPosition = (mediaPlayer.getCurrentPosition() / 1000);
         } catch (Exception e) {
            // ignore
         }

         intent.putExtra("playing",false);
         intent.putExtra("mediaDuration",mediaDuration);
         intent.putExtra("mediaPosition",mediaPosition);

      } else if (state == 2) {
         // Send position and duration
         intent.putExtra("mediaDuration", mediaDuration);
         intent.putExtra("mediaPosition", mediaPosition);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   @Override
   public void onBufferingUpdate(MediaPlayer mp, int percent) {
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      // At completion the player is no longer playing, so stopPlayback saves position 0 for this
      // index. Repeat takes precedence, and otherwise playNext decides whether to advance to the
      // next index in order.
      stopPlayback();
      if (repeatTrack) {
         replayCurrent();
      } else if (playNext) {
         skipForward();
      }
   }

   /**
    * Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion, which
    * stops the track and may replay it or advance.
    */
   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      return false;
   }

   @Override
   public boolean onInfo(MediaPlayer mp, int what, int extra) {
      return false;
   }

   /**
    * Reached after prepareAsync in loadTrack. startPlayback now finds a prepared, non-playing
    * player and takes its start branch, unless a call is in progress.
    */
   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      startPlayback();
   }

   @Override
   public void onSeekComplete(MediaPlayer mp) {
   }

   /**
    * Service Lifecycle methods
    */

   @Override
   public void onCreate() {
      // Order matters: preferences must exist before loadPreferences, and notificationManager
      // before initMediaSession, whose createNotificationChannel uses it on API 26 and above.
      super.onCreate();
      loadAlbumArt();

      // Register the broadcast receiver
      registerReceiver(noisyReceiver = new NoisyReceiver(), new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      loadPreferences();

      Context mContext = getApplicationContext();
      notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

      if (!sessionCreated) {
         // The flag stops a second initMediaSession from replacing the session within this
         // instance.
         initMediaSession();
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // A null intent stops the service unless something is playing. START_NOT_STICKY asks the
      // system not to recreate the service after it is killed.
      if (intent == null) {
         if (!isPlaying()) {
            stopSelf();
         }
      } else {
         handleIntent(intent);
      }
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      // releasePlayer saves a playing track's position before releasing it; after that, the
      // notification, focus, receiver, progress loop and session are torn down.
      if (mediaPlayer != null) {
         releasePlayer();
      }
      cancelNotification();
      abandonFocus();
      unregisterReceiver(noisyReceiver);
      cancelProgressUpdates();
      assetFd = null;
      mediaSession.release();
      super.onDestroy();
      // Asks for a garbage collection after the release; the runtime may ignore the request.
      Runtime.getRuntime().gc();
   }

   // Load the starting album art once, so it doesn't need to be reloaded.
   public void loadAlbumArt() {
      // Decodes the launcher mipmap and copies it at the same size with filtering. On any
      // exception or OutOfMemoryError, albumArt stays null and the notifications leave out the
      // large icon.
      if (albumArt == null) {
         try {
            Bitmap temp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            albumArt = Bitmap.createScaledBitmap(temp, temp.getWidth(), temp.getHeight(), true);
         } catch (Exception e) {
            // ignore - no art
         } catch (OutOfMemoryError e) {
            // We'll continue without the album art
         }
      }
   }

   /**
    * Control Methods
    */

   // Replay the current track
   public void replayCurrent() {
      // Used by onCompletion when repeatTrack is set. stopPlayback has just zeroed resumePosition,
      // so the reload starts at 0.
      loadCurrentTrack();
   }

   // Load and play the current track
   public void playCurrent() {
      // Always resets and prepares the source again. onPrepared then seeks to resumePosition if it
      // lies within the track, so after a pause playback continues from the paused point, and
      // after a stop it starts at 0.
      loadCurrentTrack();
   }

   public void updatePlaybackState(int state) {
      // The position is reported only while playing; a paused track reports 0. Speed 1 and the
      // full action set replace the single play/pause action set in initMediaSession.
      long position = 0;

      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
         position = mediaPlayer.getCurrentPosition();
      }
      PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
      stateBuilder.setState(state, position, 1f);
      stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
      );
      mediaSession.setPlaybackState(stateBuilder.build());
   }

   /**
    * Notification
    */

   public void updateNotification() {
      // Reposts the paused layout under the same id, replacing whichever layout was showing.
      NotificationCompat.Builder mBuilder = buildPausedNotification();
      notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
   }

   /**
    * Builds the playing layout once, then calls startForeground with it. Its actions are previous,
    * pause, next and stop, and the first three are shown in compact view.
    */
   public void showNotification() {

      // Build the playing notification
      Context mContext = getApplicationContext();
      // Request code 1 maps to the pause action in buildActionIntent.
      PendingIntent pausePendingIntent = buildActionIntent(1);
      PendingIntent contentPendingIntent = createContentIntent();

      if (playingNotification == null) {

         // The channel id must match the one createNotificationChannel registers; on API 26 and
         // above a notification posted to an unknown channel is not shown.
         playingNotification = new NotificationCompat.Builder(mContext, "com.allevia.quran");

         playingNotification.setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true).setContentTitle(getString(R.string.app_name))
                .setContentIntent(contentPendingIntent).setDeleteIntent(contentPendingIntent).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_skip_previous_black_18dp, "", buildActionIntent(3))
                .addAction(R.drawable.ic_pause_black_18dp, "", pausePendingIntent)
                .addAction(R.drawable.ic_skip_next_black_18dp, "", buildActionIntent(2))
                .addAction(R.drawable.ic_stop_black_18dp, "", buildActionIntent(4))
                .setShowWhen(false).setWhen(0)
                .setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mediaSession.getSessionToken())
                );
      }

      if (albumArt != null) {
         playingNotification.setLargeIcon(albumArt);
      }

      playingNotification.setTicker(getString(R.string.app_name));
      playingNotification.setContentText(songTitle);

      // Posts under NOTIFICATION_ID, the same id that updateNotification and
      // updateNotificationTitle later replace.
      startForeground(NOTIFICATION_ID, playingNotification.build());
      notificationShown = true;
   }

   /**
    * Called only on API 26 and above, from initMediaSession. IMPORTANCE_LOW shows the ongoing
    * media notification without sound, and the channel is created only when none with that id
    * exists.
    */
   public void createNotificationChannel() {

      CharSequence name = getString(R.string.app_name);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel notificationChannel = new NotificationChannel("com.allevia.quran", name, importance);

      // Register the channel with the system
      if (notificationManager.getNotificationChannel(notificationChannel.getId()) == null) {
         notificationManager.createNotificationChannel(notificationChannel);
      }
   }

   /**
    * Lazily builds the paused layout with play and stop actions, both in compact view. Later calls
    * refresh only the large icon and the song text.
    */
   public NotificationCompat.Builder buildPausedNotification() {

      Context mContext = getApplicationContext();
      PendingIntent contentPendingIntent = createContentIntent();
      // Request code 0 maps to the play action, which reloads the track through playCurrent.
      PendingIntent playPendingIntent = buildActionIntent(0);

      if (pausedNotification == null) {

         pausedNotification = new NotificationCompat.Builder(mContext, "com.allevia.quran");

         pausedNotification.setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true).setContentTitle(getString(R.string.app_name))
                .setContentIntent(contentPendingIntent).setDeleteIntent(contentPendingIntent).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_play, "", playPendingIntent)
                .addAction(R.drawable.ic_stop_black_18dp, "", buildActionIntent(4))
                .setShowWhen(false).setWhen(0)
                .setStyle(new MediaStyle().setShowActionsInCompactView(0, 1)
                      .setMediaSession(mediaSession.getSessionToken())
            );
      }

      if (albumArt != null) {
         pausedNotification.setLargeIcon(albumArt);
      }

      // Set Notification content information
      pausedNotification.setContentText(songTitle);
      return pausedNotification;
   }

   /**
    * Opens PlayerActivity on tap and is also used as the delete intent. Request code 0 with
    * FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
    */
   public PendingIntent createContentIntent() {
      Context mContext = getApplicationContext();
      Intent notificationIntent = new Intent(mContext, PlayerActivity.class);
      return PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   /**
    * Helper functions
    */

   public boolean isPlaying() {
      // Returns false when there is no player, or when isPlaying throws, for example after the
      // player has been released.
      boolean result = false;
      try {
         if (mediaPlayer != null) {
            result = mediaPlayer.isPlaying();
         }

         return result;
      } catch (Exception e) {
         // ignore any errors
      }
      return result;
   }

   /**
    * Only MODE_IN_CALL counts; other audio modes do not block playback.
    */
   public boolean isInCall(Context context) {
      AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      return (manager.getMode() == AudioManager.MODE_IN_CALL);
   }

   /**
    * Actions are compared ignoring case. Anything not recognised, such as a media-button intent
    * delivered to the service, goes to MediaButtonReceiver.handleIntent, which passes the key
    * event to the session callback.
    */
   public void handleIntent( Intent intent ) {

      if (intent == null || intent.getAction() == null)
         return;

      String action = intent.getAction();

      if (action.equalsIgnoreCase("PLAY_NEW_MEDIA")) {
         // The default reciter applies only when RecitesServer is absent. This branch reads
         // getExtras() without a null check, so the intent must carry extras.
         reciterServer = intent.getExtras().getString("RecitesServer", "shatri");
         surahList = intent.getExtras().getString("Suralist");
         sdPath = intent.getExtras().getString("SDPath");
         webLink = intent.getExtras().getString("Web_link");

         playlistProvider = new PlaylistProvider();
         playlist = playlistProvider.buildPlaylist(reciterServer, surahList, sdPath, webLink);
         // songIndex defaults to 0 when missing; an index outside the new playlist makes
         // playlist.get throw on the next line.
         currentIndex = intent.getExtras().getInt("songIndex");
         songTitle = playlist.get(currentIndex).get("songTitle");
         // Foreground starts only with the first playlist; later ones keep the existing
         // notification and just reload.
         if (!notificationShown) {
            showNotification();
         }
         requestAudioFocus();
         // The focus result is not checked; playCurrent reloads the track either way.
         playCurrent();
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_PLAY")) {
         playCurrent();
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_PAUSE")) {
         pausePlayback();
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_NEXT")) {
         skipForward();
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_PREVIOUS")) {
         skipBack();
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_PLAY_PAUSE")) {
         // With no player this toggle does nothing, unlike the play action, which loads one.
         if (mediaPlayer != null) {
            if (isPlaying()) {
               pausePlayback();
            } else {
               startPlayback();
            }
         }
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_UPDATE_REPEAT")) {
         repeatTrack = intent.getBooleanExtra("repeat", false);
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_SEEK")) {
         handleSeek(intent);
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_STATUS_UPDATE")) {
         sendStatusUpdate();
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_STOP")) {
         // The stop action only sends state 8 to the screen; the player is left as it is.
         broadcastState(8);
      } else if (action.equalsIgnoreCase("com.allevia.quran.ACTION_STOP_SELF")) {
         // stopSelf leads to onDestroy, which releases the player and the session.
         stopSelf();
      } else {
         MediaButtonReceiver.handleIntent(mediaSession, intent);
      }
   }

   /**
    * Each action's request code equals its number and each sets its own action string, so the five
    * PendingIntents stay distinct. Any other number returns null.
    */
   public PendingIntent buildActionIntent(int action) {
      Intent actionIntent = new Intent( this, QuranPlaybackService.class );
      switch( action ) {
         case 0: actionIntent.setAction("com.allevia.quran.ACTION_PLAY");
            return PendingIntent.getService( this, action, actionIntent, 0 );

         case 1: actionIntent.setAction("com.allevia.quran.ACTION_PAUSE");
            return PendingIntent.getService( this, action, actionIntent, 0 );

         case 2: actionIntent.setAction("com.allevia.quran.ACTION_NEXT");
            return PendingIntent.getService( this, action, actionIntent, 0 );

         case 3: actionIntent.setAction("com.allevia.quran.ACTION_PREVIOUS");
            return PendingIntent.getService( this, action, actionIntent, 0 );

         case 4: actionIntent.setAction("com.allevia.quran.ACTION_STOP");
            return PendingIntent.getService( this, action, actionIntent, 0 );
      }
      return null;
   }

   public void updateNotificationTitle() {
      // Reads the title from the playlist, so currentIndex must be in range. The playing layout is
      // reposted only if it has been built.
      songTitle = playlist.get(currentIndex).get("songTitle");
      if (playingNotification != null) {
         playingNotification.setContentText(songTitle);
         notificationManager.notify(NOTIFICATION_ID, playingNotification.build());
      }
   }

   /**
    * Creates the session with MediaButtonReceiver as its media-button component. Button presses
    * then reach this service and handleIntent, and from there the callback below.
    */
   public void initMediaSession() {

      sessionCreated = true;
      ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

      // Create a new MediaSession
      mediaSession = new MediaSessionCompat(this.getApplicationContext(), "QuranMediaSession",
            mediaButtonReceiver, null);
      mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
      // Handle media button events
      mediaSession.setCallback(new MediaSessionCompat.Callback() {

         @Override
         public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String action = mediaButtonEvent.getAction();

            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
               KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
               if (event == null) {
                  return super.onMediaButtonEvent(mediaButtonEvent);
               }

               int keycode = event.getKeyCode();
               int keyAction = event.getAction();

               // Only the first ACTION_DOWN of a press is acted on, so a held key or the matching
               // ACTION_UP does not trigger the action again.
               if (event.getRepeatCount() == 0 && keyAction == KeyEvent.ACTION_DOWN) {
                  switch (keycode) {
                     case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                        if (mediaPlayer != null) {
                           if (isPlaying()) {
                              pausePlayback();
                              updateMediaMetadata();
                           } else {
                              startPlayback();
                           }
                        }
                        break;
                     case KeyEvent.KEYCODE_MEDIA_PLAY:
                        // KEYCODE_MEDIA_PLAY reloads the track the same way as the play action.
                        playCurrent();
                        break;
                     case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pausePlayback();
                        break;
                     case KeyEvent.KEYCODE_MEDIA_NEXT:
                        skipForward();
                        break;
                     case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        skipBack();
                        break;
                  }
               }
            }
            // The event is also passed to the base implementation, whose transport callbacks are
            // not overridden here.
            return super.onMediaButtonEvent(mediaButtonEvent);
         }
      });

      // Set an initial PlaybackState with ACTION_PLAY_PAUSE, so media buttons can start the app
      PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

      // Initial state: paused at 0 with speed 0 and only play/pause allowed, until
      // updatePlaybackState replaces it.
      stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0);
      stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE);
      mediaSession.setPlaybackState(stateBuilder.build());
      mediaSession.setActive(true);

      // NotificationChannel exists only from API 26, so older versions skip channel creation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         createNotificationChannel();
      }
   }

   /**
    * The app name is set as the title and the track title as the artist. The duration, in
    * milliseconds, is added only while playing, so paused updates publish metadata without it.
    */
   public void updateMediaMetadata() {
      // Update metadata
      MediaMetadataCompat.Builder mediaBuilder = new MediaMetadataCompat.Builder();
      mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.app_name));
      mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songTitle);
      mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");

      if (isPlaying()) {
         mediaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());
      }
      mediaSession.setMetadata(mediaBuilder.build());
   }

   public void loadPreferences() {
      // Completion advances unless the Shuffle key is stored as false.
      playNext = preferences.getBoolean("Shuffle", true);
      repeatTrack = preferences.getBoolean("repeat", false);
      loopEnabled = preferences.getBoolean("loop", false);
   }

   // Release the resources used by the media player
   public void releasePlayer() {
      // Saves a playing track's position, then releases and nulls the player so later calls take
      // the null branches; the progress loop is cancelled too.
      if (mediaPlayer == null) return;
      if (isPlaying()) {
         saveProgress(currentIndex, mediaPlayer.getCurrentPosition());
         mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
      cancelProgressUpdates();
   }

   // Stop the current player
   public void stopCurrentTrack() {

      // Like stopPlayback but without touching the notification or the session state, for use when
      // switching tracks. Progress is saved only if the track is playing.
      if (mediaPlayer == null) {
         // nothing to do
      } else {
         if (isPlaying()) {
            saveProgress(currentIndex, mediaPlayer.getCurrentPosition());
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
         }

         broadcastState(3);
         resumePosition = 0;
         cancelProgressUpdates();
         shouldPlay = false;
      }
   }

   // Load the current track's media player
   public void loadCurrentTrack() {

      // preparePlayer must run first so that mediaPlayer is non-null for setAudioStreamType.
      // loadTrack then loads currentIndex.
      assetFd = null;

      preparePlayer();
      // The stream type has to be set before the player is prepared, which happens in loadTrack.
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

      loadTrack(currentIndex);
   }

   public void preparePlayer() {
      // Prepare the media player
      if (mediaPlayer == null) {
         mediaPlayer = new MediaPlayer();

         mediaPlayer.setWakeMode(getApplicationContext(),  PowerManager.PARTIAL_WAKE_LOCK);
         mediaPlayer.setOnPreparedListener(this);
         mediaPlayer.setOnCompletionListener(this);
         mediaPlayer.setOnErrorListener(this);
         mediaPlayer.setOnSeekCompleteListener(this);

      } else {
         try {
            mediaPlayer.reset();
         } catch (Exception e) {
            // ignore
         }
      }
   }

   public void loadTrack(int index) {
      // The order reset, setDataSource, prepareAsync is needed because setDataSource is allowed
      // only in the idle state. prepareAsync returns at once and leaves playback to onPrepared.
      try {
         // Set up the media player for the selected track

         currentIndex = index;
         mediaPlayer.reset();

         mediaPlayer.setDataSource(playlist.get(index).get("songPath"));
         mediaPlayer.prepareAsync();
         // If any step above throws, the exception is logged and the screen is told of the read
         // failure (5); the player is left unprepared and songTitle keeps its previous value.
         songTitle = playlist.get(index).get("songTitle");

      } catch (IllegalArgumentException e) {
         e.printStackTrace();
         broadcastState(5);
      } catch (IllegalStateException e) {
         e.printStackTrace();
         broadcastState(5);
      } catch (IOException e) {
         e.printStackTrace();
         broadcastState(5);
      }
   }
}
