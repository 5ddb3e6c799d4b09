/*
 * Runs music playback as an Android service built on one MyMediaPlayer, driven by start intents,
 * internal broadcasts, a bound LocalBinder, phone-call and headset events and audio-focus changes.
 * Each entry point ends in playTrack, pauseUnpause, stopPlayback or setPlaybackPosition, which
 * change the shared mState through setState. setState broadcasts a MusicPlayerServiceFullState,
 * and while Playing a Handler rebroadcasts it every 250 ms. Around playback the service keeps a
 * foreground notification with RemoteViews buttons, a RemoteControlClient for lock-screen and
 * media-button control, audio effects tied to the player's audio session, and AVRCP-style metadata
 * broadcasts. The service also starts and stops TracklistService and SensorService with its own
 * lifecycle.
 */
package com.quatavia.musicshaker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.components.MyMediaPlayer;
import com.quatavia.musicshaker.helper.AlbumArtHelper;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.provider.MyAppWidgetProvider;
import com.quatavia.musicshaker.receiver.MediaButtonsBroadcastReceiver;
import com.quatavia.musicshaker.sound.MySoundEffects;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.util.MiscUtils;

import java.io.File;
import java.io.IOException;

public class MusicPlayerService extends Service {

	public static final String IS_START_PLAYING_TRACK = "IS_START_PLAYING_TRACK";

	/**
	 * Tracks why playback is paused, so each resume path restarts only what it paused itself: a
	 * call end resumes only PausedByIncomingCall, focus gain only PausedByFocusLoss, and a headset
	 * plug only PausedByUser.
	 */
	public enum PlayerState {
		Playing, PausedByUser, PausedByIncomingCall, PausedByFocusLoss, Stopped
	}

	private static final String AVRCP_META_CHANGED = "com.android.music.metachanged";
	private static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

	/**
	 * Holds the last headset plug state: 0 unplugged, 1 plugged, and -1 until the first
	 * ACTION_HEADSET_PLUG broadcast arrives. That broadcast is sticky, so registering usually
	 * delivers the current state at once.
	 */
	private int headphonesState = -1;
	private boolean userActionReceiverRegistered = false;
	/**
	 * Set when a one-shot file play or a stop-by-timer must wait for the current track to finish;
	 * onCompletion reads it, stops playback and clears it.
	 */
	private boolean stopAtEndOfTrack = false;

	private MyMediaPlayer mp;

	private static final String BASE = MusicPlayerService.class
			.getCanonicalName();

	
	private static final String START_ACTION_DO_PLAYBACK_PLAY_TRACK = BASE + ".START_ACTION_DO_PLAYBACK_PLAY_TRACK";
	public static final String START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE = BASE + ".START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE";
	public static final int SONG_NOTIFICATION_ID = 5656;
	public static final String ACTION_NEW_STATE = BASE + ".NEW_STATE";
	public static final String IS_TRACK_PLAYBACK_COMPLETE = "IS_TRACK_PLAYBACK_COMPLETE";
	public static final String IS_TRACK_NOT_PLAYABLE = "TRACK_NOT_PLAYABLE";
	public static final String DO_PLAYBACK_STOP = "do_stop_track";
	public static final String DO_PLAYBACK_AT_POSITION_KEY = "do play at position key";
	public static final String DO_PLAYBACK_AT_POSITION = "do play at position";
	public static final String EXTRA_FULL_STATE = "full_state";
	public static final String EXTRA_TRACK = "EXTRA_TRACK";
	public static final String TRACK_EXTRA_KEY = "TRACK_EXTRA_KEY";
	/**
	 * Static, so it outlives the service instance and is shared with the static getLastPlayedTrack
	 * and resetLastPlayedTrack.
	 */
	private static Track lastPlayedTrack = null;

	private MySoundEffects soundEffects;

	/**
	 * Effects are bound to one audio session. If the existing effects use the player's current
	 * session, only the saved settings are reapplied. Otherwise the old effects are released and
	 * new ones are built. Any failure marks effects as unavailable in preferences instead of
	 * propagating.
	 */
	public void initSoundEffects(int audioSessionId) {
		
		if ( soundEffects != null){
			if ( audioSessionId == mp.getAudioSessionId() ){
				soundEffects.restoreSoundFromPrefs();
				return;
			}else{
				soundEffects.release();
				soundEffects = null;
			}
		}
		
		SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(MusicPlayerService.this);
		try {
			soundEffects = new MySoundEffects(MusicPlayerService.this, mp.getAudioSessionId() );
			PrefsHelper.setSoundEffectsAvailable(editor, true);
			soundEffects.restoreSoundFromPrefs();
		} catch (UnsupportedOperationException e) {
			PrefsHelper.setSoundEffectsAvailable(editor, false);
		} catch (RuntimeException e) {
			PrefsHelper.setSoundEffectsAvailable(editor, false);
		}
	}
	
	/**
	 * Lazily builds the effects on first use; the result can still be null if building them
	 * failed.
	 */
	public MySoundEffects getSoundEffects() {
		if (soundEffects == null) {
			initSoundEffects(mp.getAudioSessionId()); 
		}
		return soundEffects;
	}
	
	
	void releaseAudioSession() {
		if (soundEffects != null) {
			soundEffects.release();
			soundEffects = null;
		}	
	}

	private Handler broadcastStateHandler;
	/**
	 * Removes any pending copy of itself before running, so however often it is called only one
	 * 250 ms chain exists. The chain ends by itself on the first run after mState leaves Playing.
	 */
	private Runnable broadcastStateRunnable = new Runnable() {

		@Override
		public void run() {
			broadcastStateHandler.removeCallbacks(this);

			MusicPlayerServiceFullState newState = new MusicPlayerServiceFullState(
					mState, lastPlayedTrack, getCurrentPlayingPosition());
			broadcastNewState(newState);

			if (mState == PlayerState.Playing) {
				broadcastStateHandler.postDelayed(broadcastStateRunnable, 250);
			}
		}
	};

	
	private NotificationManager nm;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;
	private AudioManager am;
	private SensorMusicPlayer smp;

	/**
	 * A null track is ignored, so no start intent is sent.
	 */
	public static void postPlayTrack(Context ctxt, Track track){
		if ( track != null ){
			Intent intent = new Intent(ctxt, MusicPlayerService.class);
			intent.setAction(START_ACTION_DO_PLAYBACK_PLAY_TRACK);
			intent.putExtra(EXTRA_TRACK, track);
			ctxt.startService(intent);		
		}
	}
	
	public static void postPauseUnpause(Context ctxt) {
		Intent intent = new Intent(ctxt, MusicPlayerService.class);
		intent.setAction(START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE);
		ctxt.startService(intent);
	}

	public class LocalBinder extends Binder {
		
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initVars must run first because the receivers, audio manager lookup and listeners below
		// use smp and mp.
		initVars();

		Intent intent = new Intent(this, TracklistService.class);
		this.startService(intent);

		IntentFilter filter = new IntentFilter();
		filter.addAction(DO_PLAYBACK_STOP);
		filter.addAction(DO_PLAYBACK_AT_POSITION);
		filter.addAction(MyIntentAction.IS_PLAYLIST_CLEARED);
		filter.addAction(MyIntentAction.IS_ACTIVITY_LAUNCHED_FROM_NOTIF);
		filter.addAction(MyIntentAction.DO_STOP_BY_TIMER);
		filter.addAction(MyIntentAction.DO_SAY_SOMETHING);
		filter.addAction("play track file");
		filter.addAction(TracklistService.DO_PLAYBACK_NEXT);
		filter.addAction(MyIntentAction.DO_LOWER_STREAM_VOLUME);
		filter.addAction(MyIntentAction.DO_RAISE_STREAM_VOLUME);
		// The internal permission limits these actions to senders holding it. onStartCommand also
		// feeds start intents through this same receiver.
		this.registerReceiver(permanentReceiver, filter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		registerUserActionReceiver();

		// Audio focus is requested as soon as the service is created, before any track plays.
		am = (AudioManager) smp.getSystemService(AUDIO_SERVICE);
		initAfChangeListener();

		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * A single MyMediaPlayer is created here and reused for every track through reset in
	 * prepareAndPlay.
	 */
	private void initVars() {
		smp = (SensorMusicPlayer) this.getApplication();

		mp = new MyMediaPlayer();
		broadcastStateHandler = new Handler();
	}

	private void broadcastNewState(MusicPlayerServiceFullState newState) {
		Intent newStateIntent = new Intent(ACTION_NEW_STATE);
		newStateIntent.putExtra(EXTRA_FULL_STATE, newState);
		sendBroadcast(newStateIntent);
	}

	/**
	 * Returns 0 when there is no player, so state snapshots can always be built.
	 */
	private int getCurrentPlayingPosition() {
		int res = 0;
		if (mp != null) {
			res = mp.getCurrentPosition();
		}
		return res;
	}

	/**
	 * Playback paths call this each time they start or resume, so focus is held again after a
	 * transient or permanent loss.
	 */
	private void makeSureAudioFocusOK() {
		Log.d("");
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onDestroy() {
		Log.d("MPService onDestroy");
		super.onDestroy();

		Intent intent = new Intent(this, TracklistService.class);
		this.stopService(intent);

		// Stops the periodic state broadcasts before the player they query is released.
		broadcastStateHandler.removeCallbacks(broadcastStateRunnable);
		releaseAudioSession();

		nm.cancel(SONG_NOTIFICATION_ID);

		if (mp != null) {
			mp.release();
		}

		unregisterUserActionReceiver();

		// If the receiver is not registered, unregisterReceiver throws IllegalArgumentException,
		// which is swallowed here.
		try {
			unregisterReceiver(permanentReceiver);
			Log.d("MPService receiver unregistered");
			userActionReceiverRegistered = false;
		} catch (IllegalArgumentException e) {
		}
		disableRemoteControls();
		am.abandonAudioFocus(afChangeListener);
		
		// Closes the shared MediaStore cursor kept by MediastoreHelper, if it is still open.
		Cursor c = MediastoreHelper.getInstance(smp).getReusableCursor();
		if ( c != null ){
			if ( !c.isClosed() ){
				c.close();
			}
		}		
	}

	private void initAfChangeListener() {

		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

			public void onAudioFocusChange(int focusChange) {
				// A permanent loss stops playback fully. A transient loss only pauses and records
				// PausedByFocusLoss, so a later AUDIOFOCUS_GAIN can resume it.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					if (mp.isPlaying())
						stopPlayback();
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					if (mp.isPlaying()) {
						Log.d("Paused because of audioFocus changed");
						mp.pause();
						setState(PlayerState.PausedByFocusLoss);
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					// Ducking volume is 1 − ln(25)/ln(50) ≈ 1 − 3.219/3.912 ≈ 0.18, so both
					// channels drop to about 18% while another app speaks.
					float log1;
					int maxVolume = 50;
					log1 = (float) (Math.log(maxVolume - 25) / Math
							.log(maxVolume));
					mp.setVolume(1.0f - log1, 1.0f - log1);
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					// Resumes only if playback was paused by a focus loss. Volume is restored in
					// every gain case to undo any earlier ducking.
					if (mState == PlayerState.PausedByFocusLoss) {
						mp.start();
						initSoundEffects(mp.getAudioSessionId());
						makeSureAudioFocusOK();
						setState(PlayerState.Playing);
					}
					mp.setVolume(1.0f, 1.0f);
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("MPService onStart");

		if (intent != null) {
			String action = intent.getAction();
			// Play and pause/unpause are handled here, and widgets are refreshed after each.
			if ( action.equals(START_ACTION_DO_PLAYBACK_PLAY_TRACK)) {
				Track track = (Track) intent.getParcelableExtra(EXTRA_TRACK);
				playTrack(track);
				MiscUtils.updateWidgets(this);
			} else if (action.equals(START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE)) {
				try {
					pauseUnpause();
				} catch (RemoteException e) {
					Log.e("");
					e.printStackTrace();
				}
				MiscUtils.updateWidgets(this);
			}
			
			// Every start intent also goes through the broadcast receiver. This is how
			// notification buttons sent as service intents, such as DO_PLAYBACK_STOP with the
			// widget flag, reach stopPlayback.
			permanentReceiver.onReceive(this, intent);
	
		}
		// START_STICKY asks the system to recreate the service after a kill. A restarted service
		// gets a null intent, which the check above skips.
		return START_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("");
		return super.onUnbind(intent);
	}

	private final BroadcastReceiver permanentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			try {
				if (action.equals(DO_PLAYBACK_STOP)) {
					// The widget flag chooses the stopPlayback variant that also releases audio
					// effects and broadcasts the AVRCP play state.
					stopPlayback(intent.getBooleanExtra(MyAppWidgetProvider.INTENT_FROM_WIDGET_KEY, false));
				} else if (action.equals(DO_PLAYBACK_AT_POSITION)) {
					int newPos = intent.getIntExtra(DO_PLAYBACK_AT_POSITION_KEY, 0);
					setPlaybackPosition(newPos);		
				} else if (action.equals(MyIntentAction.IS_ACTIVITY_LAUNCHED_FROM_NOTIF)) {
					myStartForeground();
				} else if (action.equals("play track file")) {
					// Plays a single file by path and sets stopAtEndOfTrack, so playback stops
					// instead of moving on when this file ends.
					Track track = MediastoreHelper.getInstance(context).getTrackFromFile(MyIntents.getTrackPathFromIntent(intent));
					if (track != null) {
						playTrack(track);
						Log.d("will stop playback with this track playback is completed");
						stopAtEndOfTrack = true;
					}
				} else  if (action.equals(MyIntentAction.DO_STOP_BY_TIMER)) {
					// When the user prefers to finish the current track and something is playing,
					// the stop is deferred to onCompletion. Otherwise the system-stop broadcast is
					// sent and playback stops now.
					boolean waitEndOfTrackToStopByTimer = PrefsHelper.getWaitEndOfTrackPref(MusicPlayerService.this );
					if ( waitEndOfTrackToStopByTimer && mp.isPlaying() ){
						Log.d("will stop playback with this track playback is completed");
						stopAtEndOfTrack = true;
					}else{
						sendBroadcast( new Intent(MyIntentAction.IS_STOP_BY_SYSTEM));
						stopPlayback();
					}
				} else if ( MyIntentAction.DO_LOWER_STREAM_VOLUME.equals(action)){
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
				} else if ( MyIntentAction.DO_RAISE_STREAM_VOLUME.equals(action)){
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
				}
			} catch (RemoteException e) {
				Log.e("");
				e.printStackTrace();
			}
		}
	};

	/**
	 * Pauses on headphone unplug and resumes on plug, but only when the state actually changes
	 * from the remembered headphonesState.
	 */
	private final BroadcastReceiver mpBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			try {

				if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
					int newState = intent.getExtras().getInt("state");

					// On the first event the current state is just recorded, so the equality
					// checks below do nothing and no pause or resume happens.
					if (headphonesState == -1) {
						headphonesState = newState;
					}

					Intent intentToSend = new Intent();
					// Unplugged while playing: pauseUnpause takes its pause branch, which sets
					// PausedByUser, and SensorService is stopped.
					if (headphonesState != newState && newState == 0) {
						headphonesState = newState;
						if (mp.isPlaying()) {
							pauseUnpause();
							intentToSend.setClass(MusicPlayerService.this,
									SensorService.class);
							stopService(intentToSend);
						}

					} else if (headphonesState != newState && newState == 1) {
						headphonesState = newState;
						if (mState == PlayerState.PausedByUser) {
							pauseUnpause();
							intentToSend.setClass(MusicPlayerService.this,
									SensorService.class);
							startService(intentToSend);
						}
					}
				}

			} catch (RemoteException e) {
				Log.e("");
				e.printStackTrace();
			}
		}
	};

	/**
	 * The flag keeps the headset receiver from being registered twice. The phone listener is
	 * always re-registered, since listen replaces the previous registration for the same listener.
	 */
	private void registerUserActionReceiver() {

		if (!userActionReceiverRegistered) {
			IntentFilter mpFilter = new IntentFilter();
			mpFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(mpBroadcastReceiver, mpFilter);
			userActionReceiverRegistered = true;
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Unregistering twice throws IllegalArgumentException, which is swallowed so stopPlayback and
	 * onDestroy can both call this.
	 */
	private void unregisterUserActionReceiver() {
		try {
			unregisterReceiver(mpBroadcastReceiver);
			userActionReceiverRegistered = false;
		} catch (IllegalArgumentException e) {
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}

	private PlayerState mState = PlayerState.Stopped;

	private final PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// no call in progress anymore
				sendBroadcast(new Intent( SensorService.DO_ENABLE_SENSORS_BROADCAST ) );
				
				sendBroadcast(new Intent(MyIntentAction.IS_IN_OUT_COMING_CALL_END));
				// Resumes only if the pause came from a call; a user pause stays paused after the
				// call.
				if (mState == PlayerState.PausedByIncomingCall) {
					try {
						mp.start();
						initSoundEffects(mp.getAudioSessionId());
						setState(PlayerState.Playing);
					} catch (IllegalStateException e) {
						Log.e(e.getMessage());
					}
			
					makeSureAudioFocusOK();
				}
			
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// phone call in progress or Phone call ringing !

				sendBroadcast(new Intent(MyIntentAction.IS_IN_OUT_COMING_CALL));
				sendBroadcast(new Intent( SensorService.DO_DISABLE_SENSORS_BROADCAST ) );

				// Ringing and off-hook both pause, so a call answered after ringing does not pause
				// twice: the second event finds the player no longer playing.
				try {
					if (mp.isPlaying()) {
						Log.d("Paused because of call state changed");
						mp.pause();
						setState(PlayerState.PausedByIncomingCall);
					}
				} catch (IllegalStateException e) {
					Log.e("");
					e.printStackTrace();
				}
				break;
			default:
				Log.e("Unknown phone state=" + state);
			}
		}
	};

	/**
	 * Reads the last played track from preferences rather than from the static field, so it works
	 * after a process restart.
	 */
	private void playCurrentTrack() {

		// play last played track
		Track currentTrack = PrefsHelper.getLastPlayedTrack(this);

		if (currentTrack != null) {
			playTrack(currentTrack);
		} else {
			Toast.makeText(this, "no track to play", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopPlayback() {
		stopPlayback(false);
	}
	/**
	 * The completion listener is detached first and only reattached by prepareAndPlay. The seek
	 * and stop run only when not already Stopped, so a paused track is stopped too and a repeated
	 * stop skips them. Exceptions from the player are logged and the remaining teardown still
	 * runs.
	 */
	private void stopPlayback(boolean fromWidget) {
	
		mp.setOnCompletionListener(null);
		stopForeground(true);
		disableRemoteControls();
		
		try {
			// a paused track is stopped too
			if (mState != PlayerState.Stopped) {
				mp.seekTo(0);
				mp.stop();
				setState(PlayerState.Stopped);
			}
		} catch (Exception e) {
			Log.e("");
		}
	
		// A null track sends empty artist, album and title with playing false, which clears the
		// metadata shown by listeners.
		broadcastTrackChangeToA2DP(null, false);
		
		unregisterUserActionReceiver();
	
		SensorService.stopService(this);
	
		nm.cancel(SONG_NOTIFICATION_ID);
		MiscUtils.updateWidgets(this);
	
		if (fromWidget){
			releaseAudioSession();
			broadcastPlaybackStatusChangeToA2DP();
		}

	}

	/**
	 * Has three branches. If playing, it pauses as PausedByUser. If stopped, or in any state that
	 * is not one of the paused ones, it starts the saved last track. If paused for any reason, it
	 * resumes. It returns true only when playback starts or resumes, and false on pause or an
	 * IllegalStateException.
	 */
	private boolean pauseUnpause() throws RemoteException {
		boolean res = false;
		try {
			if (mp.isPlaying()) {
				Log.d("Pausing");
				
				mp.pause();
				setState(PlayerState.PausedByUser);
				// reflect that we are paused on the notification
				myStartForeground();
				broadcastPlaybackStatusChangeToA2DP();
				updateRemote(lastPlayedTrack, false, false);
				
			} else if (mState != PlayerState.PausedByUser && mState != PlayerState.PausedByIncomingCall
					&& mState != PlayerState.PausedByFocusLoss) {
				playCurrentTrack();
				res = true;
			} else {
				
				Log.d("unpause");
				
				mp.start();

				initSoundEffects(mp.getAudioSessionId());
				
				makeSureAudioFocusOK();
				setState(PlayerState.Playing);
				
				myStartForeground();
				// reflect that we are playing on the notification
				
				updateRemote(lastPlayedTrack, true, false);
						
				res = true;
			}
		} catch (IllegalStateException e) {
			Log.e("mp was not ready or something..");
		}

		return res;
	}

	/**
	 * Shows the foreground notification only in a playing or paused state and only with a known
	 * track, because the notification reads lastPlayedTrack's fields.
	 */
	private void myStartForeground() {
		if (mState != null) {
			switch (mState) {
			case Playing:
			case PausedByFocusLoss:
			case PausedByIncomingCall:
			case PausedByUser:
				if ( lastPlayedTrack != null ){
					Notification notif = getMyNotification();
					if ( notif != null ){
						startForeground(SONG_NOTIFICATION_ID, notif);						
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks the rest of the app to stop, stops sensors, saves the tracklist, then stops this
	 * service itself.
	 */
	private void onStopPlaybackButtonClick() {
		sendBroadcast(new Intent(DO_PLAYBACK_STOP));
		SensorService.stopService(this);
		sendBroadcast(new Intent(TracklistService.DO_SAVE_TRACKLIST));
		stopSelf();
	}

	@SuppressWarnings("deprecation")
	private Notification getMyNotification() {
		
		Notification n = null;
		// Built from the application context smp, which also keeps the current notification and
		// RemoteViews for later updates.
		Notification.Builder builder = new Notification.Builder(smp);

		Resources res = smp.getResources();
		RemoteViews remoteViews = getRemoteViews();

		if (remoteViews != null) {

			Intent activityIntent = new Intent(this, MainActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.setAction(MyIntentAction.DO_LAUNCH_ACTIVITY_FROM_NOTIF);
			
			builder.setContentIntent(
							PendingIntent.getActivity(this, 0, activityIntent,
									PendingIntent.FLAG_CANCEL_CURRENT))
			.setSmallIcon(R.drawable.icon)
				.setTicker(MediastoreHelper.buildTrackNames(lastPlayedTrack.artist,lastPlayedTrack.title))
				.setWhen(System.currentTimeMillis()).setOngoing(true)
				.setContentTitle(res.getString(R.string.playing_notif_title))
				.setContentText(MediastoreHelper.buildTrackNames(lastPlayedTrack.artist, lastPlayedTrack.title))
				.setOngoing(true).setContent(remoteViews).setOngoing(true);

			n = builder.getNotification();

			// FLAG_ONGOING_EVENT keeps the notification from being swiped away, and
			// FLAG_ONLY_ALERT_ONCE stops a rebuilt notification from alerting again on every state
			// change.
			n.flags = (n.flags | Notification.FLAG_AUTO_CANCEL);
			n.flags = (n.flags | Notification.FLAG_ONGOING_EVENT);
			n.flags = (n.flags | Notification.FLAG_ONLY_ALERT_ONCE);
			smp.setCurrentNotifAndRemoteViews(n, remoteViews);
		}

		return n;
	}

	/**
	 * Expects lastPlayedTrack to be non-null, as myStartForeground checks.
	 */
	private RemoteViews getRemoteViews() {

		RemoteViews remoteViews = null;

		remoteViews = new RemoteViews(smp.getPackageName(),
				R.layout.app_notif);

		if (remoteViews != null) {

			// update remoteViews' texts
			remoteViews.setTextViewText(R.id.appWidgetArtistTV,
					lastPlayedTrack.artist);
			remoteViews.setTextViewText(R.id.appWidgetTitleTV,
					lastPlayedTrack.title);

			// attach actions to buttons in remote views

			Intent prevIntent = new Intent(MusicPlayerService.this,
					TracklistService.class);
			prevIntent.setAction(TracklistService.DO_PLAYBACK_PREVIOUS);

			Intent nextIntent = new Intent(MusicPlayerService.this,
					TracklistService.class);
			nextIntent.setAction(TracklistService.DO_PLAYBACK_NEXT);

			Intent ppIntent = new Intent(MusicPlayerService.this,
					MusicPlayerService.class);
			ppIntent.setAction(START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE);

			Intent stopIntent = new Intent(MusicPlayerService.this,
					MusicPlayerService.class);
			stopIntent.setAction(DO_PLAYBACK_STOP);

			// add a flag to say we are from widget !
			prevIntent.putExtra(MyAppWidgetProvider.INTENT_FROM_WIDGET_KEY, true);
			nextIntent.putExtra(MyAppWidgetProvider.INTENT_FROM_WIDGET_KEY, true);
			ppIntent.putExtra(MyAppWidgetProvider.INTENT_FROM_WIDGET_KEY, true);
			stopIntent.putExtra(MyAppWidgetProvider.INTENT_FROM_WIDGET_KEY, true);

			// attach intents to buttons pressed //
			remoteViews.setOnClickPendingIntent(R.id.widgetPrevBtn,
					PendingIntent.getService(MusicPlayerService.this, 0,
							prevIntent, 0));
			remoteViews.setOnClickPendingIntent(R.id.widgetNextBtn,
					PendingIntent.getService(MusicPlayerService.this, 0,
							nextIntent, 0));
			remoteViews.setOnClickPendingIntent(R.id.widgetPlayPauseBtn,
					PendingIntent.getService(MusicPlayerService.this, 0,
							ppIntent, 0));
			remoteViews.setOnClickPendingIntent(R.id.widgetStopBtn,
					PendingIntent.getService(MusicPlayerService.this, 0,
							stopIntent, 0));

			// the play/pause displayed from player state
			if (mState == PlayerState.Playing) {
				remoteViews.setImageViewResource(R.id.widgetPlayPauseBtn,
						R.drawable.pausebtn);
			} else {
				remoteViews.setImageViewResource(R.id.widgetPlayPauseBtn,
						R.drawable.playbtn);
			}

			// Falls back to the app icon when the track has no album art.
			Bitmap albumArt = AlbumArtHelper.getAlbumArt(this, lastPlayedTrack.albumId);
			if (albumArt == null) {
				albumArt = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
				Log.d("set default icon to notif");
			} else {
				Log.d("set real albumart !");
			}
			remoteViews.setImageViewBitmap(R.id.notif_album_IV, albumArt);

		}

		return remoteViews;
	}

	/**
	 * True only for a non-null track whose path is set and points to an existing file. Any other
	 * case counts as not playable.
	 */
	private static boolean isValid(Track track) {
		boolean res = false;
		if (track != null) {

			String dataSourcePath = track.path;
			if (dataSourcePath != null) {
				File f = new File(dataSourcePath);
				if (f.exists()) {
					res = true;
				}

			}

		}
		return res;
	}

	/**
	 * Resets the shared player and starts it once asynchronous preparation ends. It returns false
	 * only when setDataSource throws IOException; failures later in preparation are not reported
	 * here. The periodic broadcast is cancelled first so it does not query the player during reset
	 * and preparation.
	 */
	private boolean prepareAndPlay(final Track track) {
		
		final String dataSourcePath = track.path;
		
		broadcastStateHandler.removeCallbacks(broadcastStateRunnable);
		
		mp.reset();
		mp.setOnCompletionListener(onCompletionListener);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				// The duration is known only after prepare, so it is stored on the track here for
				// notification metadata and state snapshots.
				track.duration = mp.getDuration();
				initSoundEffects(mp.getAudioSessionId());
				
				// Running the runnable directly starts the 250 ms state broadcasts for the new
				// track, provided mState is already Playing.
				broadcastStateRunnable.run();
				
				Intent isStartPlayingTrackIntent = new Intent(IS_START_PLAYING_TRACK);
				isStartPlayingTrackIntent.putExtra(EXTRA_TRACK, track);

				sendBroadcast(isStartPlayingTrackIntent);
								
			}
		});

		try {
			mp.setDataSource(dataSourcePath);
		} catch (IOException e1) {
			Log.e("track not found");
			return false;
		}
		mp.prepareAsync();
		return true;
	}

	private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("track playback complete");
			
			// The state becomes Stopped before the broadcast. A listener reacting to
			// IS_TRACK_PLAYBACK_COMPLETE, such as one that plays the next track, then starts from
			// Stopped.
			setState(PlayerState.Stopped);
			if (stopAtEndOfTrack){
				sendBroadcast( new Intent(MyIntentAction.IS_STOP_BY_SYSTEM));
				stopPlayback();
				stopAtEndOfTrack = false;
			}else{
				sendBroadcast(new Intent(IS_TRACK_PLAYBACK_COMPLETE));
			}
		}
	};

	
	/**
	 * For an invalid track it shows a toast, broadcasts IS_TRACK_NOT_PLAYABLE with the track and
	 * returns false. Otherwise it saves the track, starts async playback, persists it as last
	 * played, updates the remote controls and sets Playing before preparation ends. An
	 * IllegalStateException is logged and the method still returns true after foreground and
	 * remote setup.
	 */
	private boolean playTrack(Track track) {

		boolean res = false;

		if (!isValid(track)) {
			Toast.makeText(this, R.string.track_not_readable,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(IS_TRACK_NOT_PLAYABLE);
			intent.putExtra(TRACK_EXTRA_KEY, track);
			sendBroadcast(intent);
		} else {
			// Set before preparation so the notification, remote controls and state broadcasts all
			// show the new track.
			lastPlayedTrack = track;

			SensorService.reloadSensorMode(this);
			try {
				
				makeSureAudioFocusOK();
			
				if (!prepareAndPlay(track)) {
					Toast.makeText(this, R.string.track_not_readable,
							Toast.LENGTH_SHORT).show();
					setState(PlayerState.Stopped);
					return res;
				}
				
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(
								MusicPlayerService.this)
						.edit();

				PrefsHelper.setLastPlayedTrack(editor, track);
				editor.apply();

				// forcedPlayingState is true because the player is not started yet while it
				// prepares. clear resets the old track's metadata.
				updateRemote(track, true, true);
				
				registerUserActionReceiver();

				setState(PlayerState.Playing);
	
			} catch (IllegalStateException e) {
				Log.e("mp was not ready or something..");
			}

				myStartForeground();
				enableRemoteControls();
				res = true;
		}
		return res;
	}
	

	/**
	 * Created once and then kept. Registering and unregistering it with the AudioManager toggles
	 * lock-screen and remote control.
	 */
	private RemoteControlClient mRemoteControlClient;

	private void enableRemoteControls() {

		// Media buttons are routed to MediaButtonsBroadcastReceiver, and the same component backs
		// the RemoteControlClient's PendingIntent.
		ComponentName cn = new ComponentName(getPackageName(),
				MediaButtonsBroadcastReceiver.class.getName());

		am.registerMediaButtonEventReceiver(cn);

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(cn);

		if (mRemoteControlClient == null) {

			mRemoteControlClient = new RemoteControlClient(
					PendingIntent.getBroadcast(this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
		}

		am.registerRemoteControlClient(mRemoteControlClient);
	}

	private void disableRemoteControls() {
		if (mRemoteControlClient != null) {
			am.unregisterRemoteControlClient(mRemoteControlClient);
		}
		ComponentName cn = new ComponentName(getPackageName(),
				MediaButtonsBroadcastReceiver.class.getName());

		am.unregisterMediaButtonEventReceiver(cn);
	}
	

	/**
	 * forcedPlayingState reports playing even when the player has not started yet. clear is passed
	 * to editMetadata to drop earlier metadata. Transport flags allow previous, next, stop, play
	 * and pause.
	 */
	private void updateRemote(Track track, boolean forcedPlayingState, boolean clear) {

		enableRemoteControls();
		
		if (mRemoteControlClient != null) {

			if (forcedPlayingState || mp.isPlaying()) {
				mRemoteControlClient
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			} else {
				mRemoteControlClient
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}

			mRemoteControlClient
					.setTransportControlFlags(
							  RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
							| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
							| RemoteControlClient.FLAG_KEY_MEDIA_STOP
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
							| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

			RemoteControlClient.MetadataEditor ed = mRemoteControlClient.editMetadata(clear);
			if (ed != null && track != null) {

				ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.artist);
				ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.album);
				ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.title);

				// The duration is published only while playing or forced. If lastPlayedTrack is
				// null it falls back to 0.
				if (mp.isPlaying() || forcedPlayingState ) {
					ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
									lastPlayedTrack != null ? lastPlayedTrack.duration
															: 0L);
				}
			
				Bitmap albumArt = AlbumArtHelper.getAlbumArt(MusicPlayerService.this, lastPlayedTrack.albumId);
				// Art is attached only when it loaded and has non-zero dimensions.
				if ( albumArt != null && albumArt.getHeight() > 0 && albumArt.getWidth() > 0 ) {
					ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
				}
				ed.apply();
			}
		}
	}

	/**
	 * Seek failures, such as seeking before the player is prepared, are logged and ignored.
	 */
	private void setPlaybackPosition(int pos) throws RemoteException {
		if (mp != null) {
			try {
				mp.seekTo(pos);
			} catch (Exception e) {
				Log.e("");
				Log.e(e.getMessage());
			}
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * The album name is looked up through MediastoreHelper from the album id, since the track
     * carries only the id here.
     */
    private void broadcastTrackChangeToA2DP( Track track, boolean isPlaying) {
        Intent i = new Intent(AVRCP_META_CHANGED);
        
        String artist = "";
        String album = "";
        String trackName = "";
        
        if ( track != null ){
        	artist = track.artist;
        	album = MediastoreHelper.getInstance(smp).getAlbumName(track.albumId);
        	trackName = track.title;
                        
        }
        i.putExtra("artist", artist);
        i.putExtra("album", album);
        i.putExtra("track", trackName);
        
        i.putExtra("playing", isPlaying);
        
        sendBroadcast(i);		
	}
	
	
    private void broadcastPlaybackStatusChangeToA2DP () {

		Intent avrcpIntent = new Intent(AVRCP_PLAYSTATE_CHANGED);
        avrcpIntent.putExtra("playing", mp.isPlaying());
        smp.sendBroadcast(avrcpIntent);
        
	}
	
	/**
	 * In the Playing case, calling this also refreshes widgets, resends AVRCP metadata and play
	 * state, and restarts the 250 ms broadcast chain. It reports position 0 in any other state, so
	 * a paused snapshot carries position 0.
	 */
	public MusicPlayerServiceFullState getFullState() {

		int playingPosition = 0;

		switch (mState) {
		case Playing:
			MiscUtils.updateWidgets(this);

            broadcastTrackChangeToA2DP(lastPlayedTrack, mp.isPlaying() );
        	broadcastPlaybackStatusChangeToA2DP();
			
			playingPosition = getCurrentPlayingPosition();
			broadcastStateRunnable.run();
			break;
		default:
			break;
		}

		MusicPlayerServiceFullState res = new MusicPlayerServiceFullState(
				mState, lastPlayedTrack, playingPosition);

		return res;
	}

	/**
	 * The state is assigned before getFullState so the snapshot and any restarted broadcast chain
	 * see the new value. While Playing this sends two broadcasts: one from the runnable and one
	 * here.
	 */
	private void setState(PlayerState newPlayerState) {
		mState = newPlayerState;
		MusicPlayerServiceFullState newState = getFullState();
		broadcastNewState(newState);
	}

	/**
	 * Lazily loads from preferences when the static field is empty, for example in a fresh
	 * process.
	 */
	public static Track getLastPlayedTrack(Context context) {
		if (lastPlayedTrack == null) {
			lastPlayedTrack = PrefsHelper.getLastPlayedTrack(context);
		}
		return lastPlayedTrack;
	}

	/**
	 * Clears both the memory copy and the saved one. commit writes synchronously, so a later
	 * getLastPlayedTrack cannot reload the old track.
	 */
	public static void resetLastPlayedTrack(Context context) {
		lastPlayedTrack = null;
		PrefsHelper.setLastPlayedTrack(
				PrefsHelper.getAPrefEditor(context), null)
				.commit();
	}
	
}
