/*
 * Runs the playback screen, which hands reciter, sura-list and path extras to QuranPlaybackService
 * and then mirrors the service state through local broadcasts on "from_service_to_activity".
 * Buttons and the seek bar send numbered actions through sendActionIntent, which delivers them to
 * the bound service or, while nothing is bound, starts and binds a new playback. A custom volume
 * slider, made of a track layout and a knob layout, is drawn from the music stream volume and sets
 * that volume when touched. Where a volume change throws SecurityException, the code opens the
 * notification-policy settings and retries from onActivityResult. onCreate must run first, because
 * every later method uses the views and preferences it sets up.
 */
package com.allevia.quranonline;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Formatter;
import java.util.Locale;

import unnamed.ActivityHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;

public class PlayerActivity extends AppCompatActivity
{
	
	public String reciterName = "", reciteServer = "", suraList="",sdPath="",webLink="";
    /**
     * Read from the "RecitesAYA" extra and sent to the service as "songIndex" in every
     * PLAY_NEW_MEDIA intent.
     */
    public int songIndex = 0;
	public ImageView playButton,prevButton, nextButton,stopButton, repeatButton, songsButton, speakerButton;
	public QuranPlaybackService service;
	public TextView currentTimeView, statusView, titleView, durationView;
	public SeekBar seekBar;
	public ActivityHelper helper;
	/**
	 * firstResume and firstStart make onResume skip its resume-only work on the first call, which
	 * comes straight after onCreate.
	 */
	public boolean loopEnabled, firstResume = true, firstStart = true;
	public CountDownTimer volumeTimer;
	/**
	 * Static, so these outlive the instance; onDestroy clears both.
	 */
	public static ImageView volumeSpeaker;
	public static AudioManager audioManager;
	public Toast toast;
	public LinearLayout volumeLayout, volumeKnobLayout, speakerLayout;
	/**
	 * Last touch on the volume track, kept so applyTouchVolume can run again from onActivityResult
	 * after access is granted.
	 */
	public MotionEvent touchEvent;
	/**
	 * True while the speaker panel is open and the speaker button shows its green icon; the volume
	 * methods read it to pick the icon.
	 */
	public boolean volumeHighlighted = false;
	public SharedPreferences preferences;
	public String titleText = "";
	public boolean repeatOn = false;
	/**
	 * Pauses the helper and marks the app inactive through App; onResume reverses both.
	 */
	@Override
	public void onPause()
	{
		helper.pause();
		super.onPause();
		App.deactivate();
	}
	/**
	 * Restores the bound flag written by onSaveInstanceState.
	 */
	@Override
	public void onRestoreInstanceState(final Bundle savedState)
	{

		super.onRestoreInstanceState(savedState);
		serviceBound = savedState.getBoolean("serviceStatus");
	}
	/**
	 * The first call only attaches the volume-track listener; later calls resume the helper and
	 * send action 5 (status update) to the service.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
			if(firstResume)
			{
				firstResume=false;
				setupLayoutTouch(volumeLayout);
			
			}
			else
				helper.resume();
		App.activate();
		if(firstStart)
		{
			firstStart=false;
		}
		else
		{
			sendActionIntent(5, 0);
		}
	}
	@Override 
	public void onSaveInstanceState(final Bundle outState,final PersistableBundle outPersistentState)
	{
		super.onSaveInstanceState(outState,outPersistentState);
		outState.putBoolean("serviceStatus", serviceBound);

	}
    /**
     * Set only on a deliberate stop or back press; onDestroy releases the view references only
     * when it is true.
     */
    public boolean finishing = false;
    /**
     * Becomes true only in onServiceConnected, after the asynchronous bind completes.
     */
    public boolean serviceBound = false;
	@Override
	public void onStop()
	{
		helper.pause();
		super.onStop();
	}
	/**
	 * Takes the service instance from the local binder and tracks the binding for sendActionIntent
	 * and onDestroy.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			QuranPlaybackService.LocalBinder localBinder = (QuranPlaybackService.LocalBinder) binder;
			service = localBinder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	};
	/**
	 * Dispatches on the "service_type" code sent by the service.
	 */
	public final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without the extra defaults to 0 and is handled as "playing with a new
			// title".
			int serviceType = intent.getIntExtra("service_type", 0);
			if (serviceType == 0)
			{
                updatePlayButton(true);//play
				titleText = intent.getStringExtra("songTitle");
				refreshTitleText();
			}
            else if (serviceType == 1)
			{
				// Types 1 and 2 carry duration and position in seconds; both are scaled to
				// milliseconds, so a duration of 90 gives a seek-bar max of 90000 and shows
				// "01:30". Type 1 shows the paused state and type 2 the playing state.
				int duration = intent.getIntExtra("mediaDuration", 0);
				int position = intent.getIntExtra("mediaPosition", 0);
				seekBar.setMax(1000 * duration);
				seekBar.setProgress(1000 * position);
				currentTimeView.setText(formatMillis(1000 * position));
				durationView.setText(formatMillis(1000 * duration));
				updatePlayButton(false);//pause
				titleText = intent.getStringExtra("songTitle");

				refreshTitleText();
			}
			else if (serviceType == 2)
			{
				int duration = intent.getIntExtra("mediaDuration", 0);
				int position = intent.getIntExtra("mediaPosition", 0);
				seekBar.setMax(1000 * duration);
				seekBar.setProgress(1000 * position);
				currentTimeView.setText(formatMillis(1000 * position));
				durationView.setText(formatMillis(1000 * duration));
                updatePlayButton(true);//play
			}
			else if (serviceType == 3)
			{
				// Type 3 shows the paused icon and puts the bar and time back at zero while
				// keeping the max.
				updatePlayButton(false);
				seekBar.setProgress(0);
				currentTimeView.setText("00:00");
			}
			else if (serviceType == 4)
			{

				showToast(getString(R.string.headsetUnPlugged));
			}
			else if (serviceType == 5)
			{
				titleView.setText(getString(R.string.text_reading_failed));

			}
			else if (serviceType == 6)
			{
			    //restart the whole app
				context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent()));
				// Ends the process right after scheduling the relaunch, so nothing below this line
				// runs.
				Runtime.getRuntime().exit(0);
			}
			else if (serviceType == 7)
			{
				showToast(getString(R.string.active_call));
                updatePlayButton(false);
			}
			else if(serviceType==8){
				// Type 8 stops the service and closes the screen, just as the stop button does.
				stopAndFinish();
			}
		}
	};



	/**
	 * Order matters: the receiver is registered before startPlayback so early service broadcasts
	 * reach it, and findViews must run before startPlayback, the listeners and updateRepeatUi,
	 * which all use the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {  
    	try{
    		// Only API 26 leaves the orientation unspecified; every other level locks it to
    		// portrait. A throw here is ignored.
    		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    		} else {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
        }
    	catch
    	(Exception ex){}
    	
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.playerdialog);
		
		// The helper is attached here and then paused, resumed and destroyed from the lifecycle
		// methods.
		helper=new ActivityHelper();
		helper.attach(this);
		// Each extra is forwarded unchanged to the service in startPlayback and in the fallback
		// branch of sendActionIntent.
		Bundle extras = getIntent().getExtras();
    	reciterName = extras.getString("RecitesName");
        songIndex = extras.getInt("RecitesAYA");
        suraList = extras.getString("Suralist");
        reciteServer = extras.getString("RecitesServer");
		sdPath = extras.getString("SDPath");
		webLink = extras.getString("Web_link");

		// Each showToast call reuses one Toast object, so the later repeat toast from
		// updateRepeatUi replaces this text.
		showToast(getString(R.string.wait_alittle));
		preferences = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this);
		loadPreferences();
		LocalBroadcastManager.getInstance(PlayerActivity.this).registerReceiver(serviceReceiver, new IntentFilter("from_service_to_activity"));
        // Also stores the static speaker icon that setupVolumeTouch attaches its listener to.
        findViews();
        startPlayback();
        bindClickListeners();
        initSeekBarListener();
        setupVolumeTouch();

		// Shows the saved repeat state loaded by loadPreferences, without sending it to the
		// service.
		updateRepeatUi();
    	
	}
	public final void findViews()
	{
		volumeSpeaker = findViewById(R.id.vol_speaker);
        seekBar = findViewById(R.id.seekBar);
		playButton = findViewById(R.id.btnplay);
		prevButton = findViewById(R.id.btnprev);
		nextButton = findViewById(R.id.btnnext);
		stopButton = findViewById(R.id.btnstop);
		repeatButton = findViewById(R.id.btnrpeat);
		speakerButton = findViewById(R.id.btspeaker);
		currentTimeView = findViewById(R.id.currentTime);
		durationView = findViewById(R.id.duration);
		titleView = findViewById(R.id.title);
		songsButton = findViewById(R.id.img_songs);
        statusView = findViewById(R.id.ld);
        songsButton.setBackgroundResource(R.drawable.home);
        speakerLayout = findViewById(R.id.speaker_layout);
        volumeLayout = findViewById(R.id.linearLayout_t);
        // The track is forced visible here; the speaker panel around it is shown or hidden by
        // onSpeakerClick and the volume timer.
        volumeLayout.setVisibility(View.VISIBLE);
        volumeKnobLayout = findViewById(R.id.button_t);
	}
	/**
	 * Only these seven buttons get click listeners; each passes its view on to a private handler.
	 */
	public final void bindClickListeners()
	{
        playButton.setOnClickListener(view -> onPlayPauseClick(view));
		prevButton.setOnClickListener(view -> onPreviousClick(view));
		songsButton.setOnClickListener(view -> onHomeClick(view));
		speakerButton.setOnClickListener(view -> onSpeakerClick(view));
		nextButton.setOnClickListener(view -> onNextClick(view));
		stopButton.setOnClickListener(view -> onStopClick(view));
		repeatButton.setOnClickListener(view -> onRepeatClick(view));
	}

	public final void initSeekBarListener()
	{
		setupSeekBar();

	}
	/**
	 * Focus goes to the seek bar so it can also be moved with keys.
	 */
	public final void setupSeekBar() {
		seekBar.requestFocus();
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
			{
				// Progress set by the broadcast receiver also lands here; only user drags are sent
				// on as seeks.
				if (fromTouch == false)
				{
					return;
				}
				// progress is in milliseconds on the same scale as the max set from the broadcasts, so
				// ACTION_SEEK receives milliseconds.
				sendActionIntent(4, progress);
			}

		});
	}
	
	public final void refreshTitleText()
	{
		titleView.setText(titleText);

	}
	/**
	 * A touch on the speaker icon switches between mute and full volume, and the listener returns
	 * false so the touch is not consumed.
	 */
	public final void setupVolumeTouch()
	{
		volumeSpeaker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{

				try
				{
					toggleMuteState();
				}
				catch (SecurityException e)
				{
					requestVolumeAccessForToggle();
				}
				// A SecurityException from the volume change is turned into a notification-policy
				// request with code 2.
				return false;
			}



		});
		// The AudioManager is stored in the static field that the volume methods read, and the
		// speaker panel is hidden after three seconds.
		audioManager = (AudioManager) PlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
		startVolumeTimer(3000);
	}

	public final void loadPreferences()
	{
		loopEnabled = preferences.getBoolean("loop", false);
		repeatOn= preferences.getBoolean("repeat", false);

	}
	/**
	 * Full mute toggle: a volume of 0 jumps to the stream maximum, and any other level drops to 0,
	 * with the knob redrawn after either change.
	 */
	public final void toggleMuteState()
	{
		if (audioManager == null)
			audioManager = (AudioManager) PlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
		{

			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
			updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
		}
		else
		{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
		}
	}
	/**
	 * Null-tolerant, so it is safe before volumeTimer has ever been created.
	 */
	public final void cancelTimer(final CountDownTimer timer){
		if(timer!=null){
			timer.cancel();
		}
	}
	/**
	 * When unbound it starts the service with PLAY_NEW_MEDIA and binds it; API 26+ needs
	 * startForegroundService for a start from here.
	 */
	public final void startPlayback()
	{

		if (!serviceBound)
		{
			Intent intent = new Intent(PlayerActivity.this, QuranPlaybackService.class);
			intent.putExtra("Suralist", suraList);
			intent.putExtra("RecitesServer", reciteServer);
			intent.putExtra("songIndex", songIndex);
			intent.putExtra("SDPath", sdPath);
			intent.putExtra("Web_link", webLink);
			intent.setAction("PLAY_NEW_MEDIA");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Action 6 matches no case in sendActionIntent, so the bound service gets an intent
			// with no action set.
			sendActionIntent(6, 0);
		}
		// Undoes the disabling done by the previous and next handlers.
		prevButton.setEnabled(true);
		nextButton.setEnabled(true);
	}

	//sends a control action to the playback service, starting the service first if it is not bound
	//(stop then stops it instead)
	public final void sendActionIntent(int actionID, int progress)
	{
		// One intent per call; the action codes are 0 next, 1 previous, 2 repeat, 3 play/pause, 4
		// seek, 5 status and 7 stop.
		Intent intent = new Intent(PlayerActivity.this, QuranPlaybackService.class);
		switch (actionID)
		{
			case 0:
				intent.setAction("com.allevia.quran.ACTION_NEXT");
				break;
			case 1:
				intent.setAction("com.allevia.quran.ACTION_PREVIOUS");
				break;
			case 2:
				intent.setAction("com.allevia.quran.ACTION_UPDATE_REPEAT");
				// The service gets the repeat flag as it stands after onRepeatClick has flipped
				// it.
				intent.putExtra("repeat",repeatOn);
				break;
			case 3:
				//pause
				intent.setAction("com.allevia.quran.ACTION_PLAY_PAUSE");
				break;
			case 4:
				intent.setAction("com.allevia.quran.ACTION_SEEK");
				// Passes the seek-bar progress unchanged.
				intent.putExtra("seekPosition", progress);

				break;
			case 5:
				intent.setAction("com.allevia.quran.ACTION_STATUS_UPDATE");
				break;
			case 7:
				intent.setAction("com.allevia.quran.ACTION_STOP_SELF");
				break;

			default:
				break;
		}
		// bindService is asynchronous, so serviceBound stays false until onServiceConnected runs.
		// Any action sent in that window, but stop, takes the start-and-bind branch below.
		if (serviceBound)
		{
			try
			{
				startService(intent);
			}
			catch (Exception ex)
			{
				//retry, as a foreground service on API 26+
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(intent);
				} else {
					startService(intent);
				}
			}
		}
		else if (actionID == 7)
		{
			// Unbound, stop stops the service directly instead of starting a new playback.
			stopService(intent);
		}
		else
		{
			// The fallback always restarts from position 0 of the current songIndex; the requested
			// action is not delivered.
			Intent serviceintent = new Intent(PlayerActivity.this, QuranPlaybackService.class);
			serviceintent.putExtra("saved_media_position", 0);
			serviceintent.putExtra("Suralist", suraList);
			serviceintent.putExtra("RecitesServer", reciteServer);
			serviceintent.putExtra("songIndex", songIndex);
			serviceintent.putExtra("SDPath", sdPath);
			serviceintent.putExtra("Web_link", webLink);

			serviceintent.setAction("PLAY_NEW_MEDIA");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(serviceintent);
			} else {
				startService(serviceintent);
			}
			bindService(serviceintent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Every action, including stop, ends by re-enabling the navigation buttons and rewriting
		// the title from titleText.
		prevButton.setEnabled(true);
		nextButton.setEnabled(true);
		refreshTitleText();

	}
	/**
	 * Reached when a slider touch throws SecurityException. With access already granted it applies
	 * the stored touch; otherwise it opens the settings screen with request code 3, and
	 * onActivityResult calls this method again on return.
	 */
	public final void requestVolumeAccess()
	{
		// notification policy access is only checked on 6.0+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager.isNotificationPolicyAccessGranted())
		{
			applyTouchVolume();
		}
		else
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			// If access is still missing on return, the settings screen opens again.
			startActivityForResult(intent, 3);
		}
	}
	/**
	 * Same flow as requestVolumeAccess but for the mute toggle, under request code 2.
	 */
	public final void requestVolumeAccessForToggle()
	{
		// notification policy access is only checked on 6.0+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager.isNotificationPolicyAccessGranted())
		{
			toggleMuteState();
		}
		else
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			startActivityForResult(intent, 2);

		}
	}
	private void onPlayPauseClick(View v)
	{
		sendActionIntent(3, 0);
	}

	/**
	 * The buttons stay disabled only until sendActionIntent re-enables them at its end.
	 */
	private void onPreviousClick(View v)
	{
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		sendActionIntent(1, 0);
	}
	/**
	 * Sends the user to the home screen without finishing, so no stop action is sent and the
	 * binding stays in place.
	 */
	private void onHomeClick(View v)
	{
		showToast(getString(R.string.background));
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PlayerActivity.this.startActivity(startMain);
	}

	/**
	 * Cancels the auto-hide timer and then toggles the speaker panel and the green highlight; the
	 * timer is not restarted here.
	 */
	private void onSpeakerClick(View v)
	{
		cancelTimer(volumeTimer);
		if(volumeHighlighted)
		{
			speakerButton.setImageResource(R.drawable.volume_on);
			speakerLayout.setVisibility(View.GONE);
		}
		else
		{
			speakerButton.setImageResource(R.drawable.volume_on_green);
			speakerLayout.setVisibility(View.VISIBLE);
		}
		// The flag flips after the icon is chosen, and updateVolumeUi then reads the new value.
		volumeHighlighted=!volumeHighlighted;
		updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
		
	}
	/**
	 * The second re-enable repeats what sendActionIntent already did.
	 */
	private void onNextClick(View v)
	{
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		sendActionIntent(0, 0);
		prevButton.setEnabled(true);
		nextButton.setEnabled(true);
	}

	private void onStopClick(View v)
	{
		stopAndFinish();
	}
	/**
	 * Flips the flag, updates the icon and toast, saves it under "repeat" and sends it to the
	 * service as action 2.
	 */
	private void onRepeatClick(View v)
	{

		repeatOn=!repeatOn;
		updateRepeatUi();
		savePreference("repeat", repeatOn);
		// Must follow the flip, because sendActionIntent reads repeatOn as the extra.
		sendActionIntent(2,0);

	}
	/**
	 * Also shows a toast each time, including the first call from onCreate.
	 */
	public final void updateRepeatUi()
	{
		if (repeatOn)
		{
			repeatButton.setImageResource(R.drawable.ic_repeat_on);
			showToast(getString(R.string.repeat_on));

		}
		else
		{
			showToast(getString(R.string.repeat_off));
			repeatButton.setImageResource(R.drawable.ic_repeat_off);
		}
	}

	/**
	 * Turns the last stored touch position into a volume step and moves the knob there.
	 */
	public final void applyTouchVolume()
	{
		if (audioManager == null)
			audioManager = (AudioManager) PlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
		float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Track width minus knob width is the distance the knob can travel.
		float scale = volumeLayout.getWidth() - volumeKnobLayout.getWidth();


		// Centres the knob on the finger; knob width divided by 2 is integer division.
		volumeKnobLayout.setX((touchEvent.getX() - volumeKnobLayout.getWidth() / 2));
		if (volumeKnobLayout.getX()>=0)
		{
			// With a 500 px track, a 50 px knob and a maximum of 15, the scale is 450 and each
			// step is 30 px, so a touch at x 200 puts the knob at 175 and sets volume 175/30 =
			// 5.83, truncated to 5.
			float x = volumeKnobLayout.getX() / (scale / max);
			int intValue = (int) x;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intValue, 0);

		}
		// The volume is already set before this clamp, so a touch past the right end only moves
		// the knob back to the end of the track.
		if(volumeKnobLayout.getX()>=scale)
		{
			volumeKnobLayout.setX(scale);
		}
		// A knob at or left of 0 is pinned to 0 and mutes the stream.
		if (volumeKnobLayout.getX() <= 0)
		{
			volumeKnobLayout.setX(0);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			volumeSpeaker.setImageResource(R.drawable.volume_muted);
			speakerButton.setImageResource(R.drawable.volume_muted);

		}
		else
		{
			volumeSpeaker.setImageResource(R.drawable.volume_on);
			if(!volumeHighlighted)
			{
				speakerButton.setImageResource(R.drawable.volume_on);
			}
			else
			{
				speakerButton.setImageResource(R.drawable.volume_on_green);
			}
			
		}
	}
	/**
	 * Places the knob from the current stream volume, the reverse of applyTouchVolume; a null
	 * manager is fetched again.
	 */
	public final void updateVolumeUi(AudioManager audioManager, LinearLayout linearLayout, LinearLayout knobLayout)
	{
		if (audioManager == null)
			audioManager = (AudioManager) PlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
		float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The pixel difference is an int that becomes a float when divided by max; with a 450 px
		// travel and max 15 each step is 30 px.
		float scale = (linearLayout.getWidth() - knobLayout.getWidth()) / max;


		// Volume 5 at 30 px per step puts the knob at x 150.
		float v = currentVolume * scale;
		knobLayout.setX(v);
		// The static icon may have been cleared in onDestroy, so it is looked up again.
		if (volumeSpeaker == null)
			volumeSpeaker = findViewById(R.id.vol_speaker);
		// Only exactly 0, which means volume 0, shows the muted icons.
		if (knobLayout.getX() == 0)
		{
			volumeSpeaker.setImageResource(R.drawable.volume_muted);
			speakerButton.setImageResource(R.drawable.volume_muted);
		}
		else
		{
			volumeSpeaker.setImageResource(R.drawable.volume_on);
			if(!volumeHighlighted)
			{
				speakerButton.setImageResource(R.drawable.volume_on);
			}
			else
			{
				speakerButton.setImageResource(R.drawable.volume_on_green);
			}
		}
	}
	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background.
	 */
	public final void savePreference(final String key, final boolean state)
	{
		SharedPreferences.Editor editor = preferences.edit();//Open new editor
		editor.putBoolean(key, state);
		editor.apply();//save editor
	}
	/**
	 * false shows the play arrow and "paused"; true shows the pause icon and "playing".
	 */
	public final void updatePlayButton(boolean isPlaying)
	{
		if (!isPlaying)
		{
			playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
			statusView.setText(getString(R.string.paused));
		}
		else
		{
			playButton.setImageResource(R.drawable.ic_pause_black_18dp);
			statusView.setText(getString(R.string.playing));

		}
	}
	/**
	 * Shows text through a single reused Toast made on the base context; on API 25 nothing is
	 * shown, and no toast is made or shown once the activity is finishing.
	 */
	public final void showToast(String text)
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
            return;
		try
        {
            if (!isFinishing())
            {
                //throws while no toast exists yet
                toast.getView().isShown();
                toast.setText(text);
            }
        }
        catch (Exception ex)
        {
            if (!isFinishing())
            {
                // Only reached when setText failed, which includes the first call while toast is
                // still null.
                toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
            }
        }
		// show is wrapped as well, because toast is still null if the catch above skipped
		// creation.
		if (!isFinishing())
		{
			try
			{
				toast.show();
			}
			catch (Exception ee)
			{
			}
		}
	}
	//start timer to hide speaker layout
	public final void startVolumeTimer(int milliSecond)
	{
		//cancel previousTimer
		cancelTimer(volumeTimer);
		// Interval equal to the total, so onFinish fires once after milliSecond ms and onTick does
		// no work.
		volumeTimer = new CountDownTimer(milliSecond, milliSecond)
		{

			@Override
			public void onFinish()
			{
				speakerButton.setImageResource(R.drawable.volume_on);
				speakerLayout.setVisibility(View.GONE);
				updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
				// Closes the speaker panel, resets the icon and drops the highlight flag so the
				// next speaker click opens the panel again.
				volumeHighlighted = false;


			}

			@Override
			public void onTick(long millisUntilFinished)
			{
			}
		};
		volumeTimer.start();
	}

	/**
	 * Action 7 stops the service, unbound or not; RESULT_FIRST_USER goes back to the caller, and
	 * finishing makes onDestroy release the views.
	 */
	public final void stopAndFinish()
	{
		sendActionIntent(7, 0);
		setResult(RESULT_FIRST_USER, new Intent());
		finishing=true;
		finish();

	}
	/**
	 * Whole hours add an hour field: 3725000 ms is 3725 s, giving "1:02:05", while 65000 ms gives
	 * "01:05".
	 */
	public final String formatMillis(int ms)
	{

		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

		// Integer division drops any leftover milliseconds.
		int totalSeconds = ms / 1000;

		int seconds = totalSeconds % 60;

		int minutes = (totalSeconds / 60) % 60;

		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		// The builder is still empty here, so only the single formatted string is returned.
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();

	}
	
	/**
	 * A failure while destroying the helper is ignored so the rest of the cleanup still runs.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			helper.destroy();
			helper = null;
		}
		catch
		(Exception ex){}
		
		App.deactivate();
		//cancel volumeTimer if it working
		cancelTimer(volumeTimer);
		// The receiver, the binding and the static fields are released however the activity is
		// destroyed; the views only when it finishes.
		LocalBroadcastManager.getInstance(PlayerActivity.this).unregisterReceiver(serviceReceiver);
		// Unbinding only while bound; the flag is then cleared in both cases.
		if(serviceBound)
			unbindService(serviceConnection);
		serviceBound=false;
		service = null;
		volumeSpeaker = null;
		audioManager = null;
		// The views are released only when the activity was stopped on purpose by the stop button,
		// the back key or type 8.
		if (finishing)
		{
			seekBar.clearFocus();
			seekBar.setOnSeekBarChangeListener(null);
			seekBar = null;
			playButton.setOnClickListener(null);
			prevButton.setOnClickListener(null);
			nextButton.setOnClickListener(null);
			songsButton.setOnClickListener(null);
			repeatButton.setOnClickListener(null);
			playButton = null;
			prevButton = null;
			nextButton = null;
			repeatButton = null;
			songsButton = null;
			currentTimeView = null;
			statusView = null;
			titleView = null;
			durationView = null;
			toast = null;
			volumeLayout = null;
			volumeKnobLayout = null;
			speakerLayout = null;
			touchEvent = null;
			speakerButton = null;
			preferences = null;
		}
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	
	/**
	 * Volume keys only redraw the knob and still go to super, so the system changes the volume as
	 * usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
		}
		else
		{
			// Back does the same steps as stopAndFinish; returning true keeps the default back
			// handling from running.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{

				sendActionIntent(7, 0);
				setResult(RESULT_FIRST_USER, new Intent());
				finishing = true;
				finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The knob is redrawn again on key release, after the system has applied the change.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);

		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			updateVolumeUi(audioManager, volumeLayout, volumeKnobLayout);
		}
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * Request codes 2 and 3 come from the two permission helpers; each is called again so it can
	 * act once access is granted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==2)
			requestVolumeAccessForToggle();
		else if(requestCode==3)
			requestVolumeAccess();
	}
	/**
	 * Attached once, from the first onResume, to the volume track.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public final void setupLayoutTouch(LinearLayout linearLayout)
	{

		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{

				// Stored first, because applyTouchVolume reads the field and not the parameter.
				touchEvent = motionEvent;
				try
				{
					applyTouchVolume();
				}
				catch (SecurityException e)
				{
					requestVolumeAccess();
				}
				// Returning true consumes the down event so the following move events reach this
				// listener, letting the knob follow a drag.
				return true;
			}
		});
	}
}
