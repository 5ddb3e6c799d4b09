/*
 * Shows a playback control screen above the keyguard while the device is locked, and closes at
 * once if it is not. MusicPlayerService sends player state as broadcasts. The receiver stores the
 * latest state in mpState and uses it to refresh the play/pause icon, the track info and the seek
 * bar. A Timer copies mpState's playing position into the seek bar every 500 ms. The receiver is
 * registered in onResume and unregistered in onPause. Button taps go back out as broadcasts or
 * static service calls, and GetAlbumArtTask loads the album art off the main thread.
 */
package com.quatavia.musicshaker;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quatavia.musicshaker.helper.AlbumArtHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.MusicPlayerServiceFullState;
import com.quatavia.musicshaker.service.TracklistService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view fields are only set in initPlayerCtrlVars, so they stay null if onCreate finished early
 * because the screen was unlocked.
 */
public class LockscreenActivity extends SherlockFragmentActivity implements
		View.OnClickListener {

	// Window flags letting this activity show above the keyguard
	private static int flags = 5768192;

	ImageButton nextBtn;
	ImageButton stopBtn;
	ImageButton playPauseBtn;
	ImageButton prevBtn;

	SeekBar trackProgressSeekbar;
	TextView currentTrackProgressTV;
	TextView totalTrackDurationTV;

	TextView currentArtistTv;
	TextView currentTitleTv;

	ImageView trackInfoBackground;

	Button unlockBtn;

	SensorMusicPlayer smp;

	/** The player's state, as MusicPlayerService last broadcast it. */
	private MusicPlayerServiceFullState mpState = MusicPlayerServiceFullState.getBlankState();

	/**
	 * Stays null until activeProgressBarAutoRefresh first runs; each newly started track replaces
	 * it, and onDestroy checks for null before cancelling.
	 */
	private Timer updateTrackProgressTimer;
	private TimerTask updateTrackProgressTask;

	/**
	 * Only ACTION_NEW_STATE carries a new state snapshot; the other handled actions redraw from
	 * the stored mpState, and registered actions with no branch here are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (MusicPlayerService.ACTION_NEW_STATE.equals(action)) {
				// The snapshot is replaced before the redraw so the icon reflects the new state
				// rather than the previous one.
				mpState = intent.getParcelableExtra(MusicPlayerService.EXTRA_FULL_STATE);
				onMediaplayerStatusChanged();
			} else if ("track finished".equals(action)
					|| "pausing_track".equals(action)) {
				onMediaplayerStatusChanged();
			} else if ("mp service connected".equals(action)) {
				onMediaplayerStatusChanged();
			} else if ("mp service disconected".equals(action)) {
				updateTrackProgressTimer.cancel();
			} else if (MusicPlayerService.IS_START_PLAYING_TRACK.equals(action)) {
				// A new track needs the seek bar maximum reset, the artist, title and art
				// reloaded, and the progress timer restarted.
				onMediaplayerStatusChanged();
				onTrackChanged();
				activeProgressBarAutoRefresh();
			} else if (MusicPlayerService.DO_PLAYBACK_STOP.equals(action)) {
				playPauseBtn.setImageResource(R.drawable.playbtn);
			} else if (MyIntentAction.IS_PLAYLIST_CLEARED.equals(action)) {
				updateTrackInfo();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = km.inKeyguardRestrictedInputMode();

		if (!isLocked) {
			// Screen is not locked, no lockscreen needed
			finish();
			return;
		}

		setContentView(R.layout.lockscreen);

		initPlayerCtrlVars();

		// The receiver is not registered until onResume, so this first draw uses the blank state
		// until a state broadcast arrives.
		onTrackChanged();
		activeProgressBarAutoRefresh();
		onMediaplayerStatusChanged();
	}

	private void initPlayerCtrlVars() {
		smp = (SensorMusicPlayer) getApplication();

		nextBtn = (ImageButton) findViewById(R.id.nextBtn);
		stopBtn = (ImageButton) findViewById(R.id.stopBtn);
		playPauseBtn = (ImageButton) findViewById(R.id.playPauseBtn);
		prevBtn = (ImageButton) findViewById(R.id.prevBtn);

		trackProgressSeekbar = (SeekBar) findViewById(R.id.trackProgressSeekbar);
		currentTrackProgressTV = (TextView) findViewById(R.id.currentTrackProgressTV);
		totalTrackDurationTV = (TextView) findViewById(R.id.totalTrackDurationTV);

		currentArtistTv = (TextView) findViewById(R.id.currentArtistTv);
		currentTitleTv = (TextView) findViewById(R.id.currentTitleTv);

		trackInfoBackground = (ImageView) findViewById(R.id.trackInfoBackground);

		unlockBtn = (Button) findViewById(R.id.unlockBtn);

		nextBtn.setOnClickListener(this);
		stopBtn.setOnClickListener(this);
		playPauseBtn.setOnClickListener(this);
		prevBtn.setOnClickListener(this);
		unlockBtn.setOnClickListener(this);

		/* Event synced timer progress bar */
		trackProgressSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Tells user drags apart from the timer's setProgress calls; only drags seek
					// the player, otherwise each 500 ms tick would seek playback to its own
					// position.
					private boolean userTouching = false;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						userTouching = false;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						userTouching = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						/* Indicates that the change was caused by the user */
						if (userTouching) {
							smp.setCurrentTrackPlaybackPosition(progress);
						}

						/*
						 * Display which second it is in the track
						 */
						SimpleDateFormat sdf = new SimpleDateFormat("mm:ss",
								Locale.getDefault());
						// Progress is in milliseconds; subtracting the raw zone offset cancels the
						// offset the formatter adds, so 125000 ms shows as 02:05, and times of an
						// hour or more wrap because the pattern has no hour field.
						currentTrackProgressTV.setText(sdf.format(new Date(
								progress
										- TimeZone.getDefault().getRawOffset())));

					}
				});

	}

	private void registerReceiverAndActions() {
		IntentFilter intf = new IntentFilter();
		intf.addAction(MusicPlayerService.ACTION_NEW_STATE);
		intf.addAction("track finished");
		intf.addAction(MusicPlayerService.IS_START_PLAYING_TRACK);
		intf.addAction("pausing_track");
		intf.addAction("mp service connected");
		intf.addAction("mp service disconected");
		intf.addAction("new mode loaded");
		intf.addAction(MyIntentAction.IS_PLAYLIST_CLEARED);
		intf.addAction(MusicPlayerService.DO_PLAYBACK_STOP);
		intf.addAction(MyIntentAction.DO_REFRESH_TIMER_BUTTON);
		intf.addAction("player stoped by sleep timer");
		intf.addAction("sensor service started");
		intf.addAction("sensor service stopped");
		intf.addAction(MyIntentAction.DO_SWITCH_PLAYER_DISPLAY);

		// Broadcasts are only delivered from senders holding INTERNAL_BROADCAST_PERMISSION.
		this.registerReceiver(this.receiver, intf, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// registered on each resume, as onPause unregisters it
		registerReceiverAndActions();
	}

	@Override
	protected void onDestroy() {
		if (updateTrackProgressTimer != null) {
			updateTrackProgressTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			// Throws if the receiver is not registered; the exception is caught and printed so
			// pausing still completes.
			unregisterReceiver(this.receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * The duration in milliseconds becomes the seek bar maximum, so progress and playing position
	 * share one unit.
	 */
	private void onTrackChanged() {
		/* Set max val for the progress bar */
		int duration = mpState.getTrackDuration();
		trackProgressSeekbar.setMax(duration);

		/* Set total track duration text view */
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
		totalTrackDurationTV.setText(sdf.format(new Date(duration
				- TimeZone.getDefault().getRawOffset())));

		updateTrackInfo();
	}

	private void updateTrackInfo() {
		// With no last played track, the defaults of album id -1 and empty strings blank the text
		// views and are passed to the art lookup.
		Track currentTrack = MusicPlayerService.getLastPlayedTrack(this);

		int albumId = -1;
		String currArtist = "";
		String currTitle = "";
		String path = "";

		if (currentTrack != null) {
			albumId = currentTrack.albumId;
			currArtist = currentTrack.artist;
			currTitle = currentTrack.title;
			path = currentTrack.path;
		}

		/* Set background art */
		new GetAlbumArtTask().execute(smp, albumId, path);

		/* Set artist text and title text */
		currentArtistTv.setText(currArtist);
		currentTitleTv.setText(currTitle);
	}

	/**
	 * On the first call both fields are null, and the resulting exception is swallowed by the
	 * catch below.
	 */
	private void activeProgressBarAutoRefresh() {
		/* Cancel previous running update and create a new one */
		try {
			updateTrackProgressTimer.cancel();
			updateTrackProgressTask.cancel();
		} catch (Exception e) {
			// Nothing to do here
		}

		/* Start periodic update */
		updateTrackProgressTimer = new Timer();
		updateTrackProgressTask = new TimerTask() {
			@Override
			public void run() {
				// Reads the position from the last broadcast snapshot, so the bar only moves when
				// a new state has arrived.
				trackProgressSeekbar.setProgress(mpState.playingPosition);
			}
		};
		updateTrackProgressTimer.scheduleAtFixedRate(updateTrackProgressTask,
				0, 500);
	}

	private void onMediaplayerStatusChanged() {

		// Any state other than Playing, including a blank state, shows the play icon.
		if (mpState.playerState != MusicPlayerService.PlayerState.Playing) {
			playPauseBtn.setImageResource(R.drawable.playbtn);
		} else {
			playPauseBtn.setImageResource(R.drawable.pausebtn);
		}
	}

	@Override
	public void onClick(View src) {

		switch (src.getId()) {
		case R.id.stopBtn:
			// Stopping also asks the tracklist service to save, then closes this screen.
			sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
			sendBroadcast(new Intent(TracklistService.DO_SAVE_TRACKLIST));
			finish();
			break;
		case R.id.unlockBtn:
			// Drops the keyguard flags first; if SensorMusicPlayer.userLeft is set the screen just
			// closes, otherwise MainActivity is opened.
			getWindow().clearFlags(flags);
			if(SensorMusicPlayer.userLeft)
				finish();
			else{
				Intent start = new Intent(this, MainActivity.class);
				startActivity(start);
			}
			break;
		case R.id.prevBtn:
			sendBroadcast(new Intent(TracklistService.DO_PLAYBACK_PREVIOUS));
			break;
		case R.id.playPauseBtn:
			MusicPlayerService.postPauseUnpause(this);
			break;
		case R.id.nextBtn:
			sendBroadcast(new Intent(TracklistService.DO_PLAYBACK_NEXT));
			// The pause icon is set at once instead of waiting for the next state broadcast.
			playPauseBtn.setImageResource(R.drawable.pausebtn);
			break;

		default:
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		// The flags are added once the window is attached to the screen.
		window.addFlags(flags);
	}

	private class GetAlbumArtTask extends AsyncTask<Object, Long, Bitmap> {

		@Override
		protected Bitmap doInBackground(Object... params) {
			// The casts rely on the argument order of execute in updateTrackInfo (context, Integer
			// id, String path); any other order throws ClassCastException.
			Context ctxt = (Context) params[0];
			int albumId = (Integer) params[1];
			String path = (String) params[2];

			Bitmap artwork = AlbumArtHelper.getArtwork(ctxt, albumId, path);

			return artwork;
		}

		@Override
		protected void onPostExecute(Bitmap albumArt) {
			BitmapDrawable bmpd;
			// A null bitmap yields an empty drawable, so the previous track's art is cleared
			// rather than left in place.
			if (albumArt != null) {
				bmpd = new BitmapDrawable(albumArt);
			} else {
				bmpd = new BitmapDrawable();
			}
			trackInfoBackground.setImageDrawable(bmpd);
		}

	}

}
