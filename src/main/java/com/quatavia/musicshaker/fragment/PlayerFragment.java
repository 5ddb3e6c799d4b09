/*
 * Runs the player screen: transport buttons, toggle buttons for random, repeat, sleep timer and
 * auto sensor, a seek bar with elapsed and total time, album art with artist and title, and a
 * sensor-mode spinner in the options menu. Player state arrives as ACTION_NEW_STATE broadcasts
 * carrying a MusicPlayerServiceFullState, and the last one is kept to spot changes in duration and
 * play state. Commands go back out mostly as broadcasts, while toggle states and the display mode
 * live in shared preferences. Lifecycle order matters: onAttach sets smp and registers the
 * receiver, onCreate builds the spinner adapter from smp, onActivityCreated sets mActivity and
 * toastHelper, and onStart looks up the views and refreshes them from those.
 */
package com.quatavia.musicshaker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.PrefsActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.SoundEffectsActivity;
import com.quatavia.musicshaker.adapter.SpinnerAdapter;
import com.quatavia.musicshaker.cache.image.ImageCache;
import com.quatavia.musicshaker.cache.image.ImageFetcher;
import com.quatavia.musicshaker.cache.image.RecyclingImageView;
import com.quatavia.musicshaker.components.MySpinner;
import com.quatavia.musicshaker.dialog.ChooseActionAlert;
import com.quatavia.musicshaker.dialog.ProgressDialogFragment;
import com.quatavia.musicshaker.dialog.SensorModeAlert;
import com.quatavia.musicshaker.dialog.SleepTimerAlert;
import com.quatavia.musicshaker.helper.AlbumArtHelper;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.AutoSensorService;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.MusicPlayerService.PlayerState;
import com.quatavia.musicshaker.service.MusicPlayerServiceFullState;
import com.quatavia.musicshaker.service.SensorService;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.tooltip.ToTooltip;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.vo.SensorMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PlayerFragment extends MyFragment implements OnClickListener,
		OnLongClickListener, ActionProviderFragment,
		OnGestureListener, OnTouchListener, ViewSwitcher.ViewFactory {

	////////// FIELDS
	////// PRIVATE
	private MusicPlayerServiceFullState mPlayerServiceFullState;
	/**
	 * Created in initTrackInfoVars during onStart; onPause and onResume turn its early-exit flag
	 * on and off.
	 */
	private ImageFetcher mImageFetcher;
	/**
	 * Built once in onCreate and handed to the spinner in addSpinnerListeners; sensor start and
	 * stop broadcasts flip its active flag.
	 */
	private SpinnerAdapter mSpinnerAdapter;
	/**
	 * Set in onActivityCreated; the refresh helpers read preferences through it, so they must not
	 * run before that callback.
	 */
	private MainActivity mActivity;
	private ToastHelper toastHelper;
	private GestureDetector gDetector;
	private Orientation orientation;
	/**
	 * Drives the live text of the sleep-timer dialog; cancelled in onPause and by both dialog
	 * buttons.
	 */
	private CountDownTimer myCountDownTimer;
	/**
	 * The application object, taken in onAttach so it is available before onCreate needs it.
	 */
	private SensorMusicPlayer smp;
	private View mainView;
	private ImageButton nextBtn;
	private ImageButton stoptBtn;
	private ImageButton pwrBtn;
	private ImageButton playPauseBtn;
	private ImageButton prevBtn;
	private SeekBar trackProgressSeekbar;
	private TextView currentTrackProgressTV;
	private TextView totalTrackDurationTV;
	private TextView currentArtistTv;
	private ViewGroup toggleButtonCtnr;
	private TextView currentTitleTv;
	private ImageView toggleRdmBtn;
	private RecyclingImageView albumArtIV;
	private ImageView toggleRptBtn;
	private ImageView toggleTimerBtn;
	private ImageView toggleAutoBtn;
	private SensorModeAlert modeAlert;
	private ChooseActionAlert actionAlert;
	private MySpinner modeSpinner;
	/**
	 * Holds -1 until initPlayerCtrlVars sets DISPLAY_FULL; toggleDisplay only reacts to
	 * DISPLAY_FULL and DISPLAY_MIN, and any other value is saved unchanged.
	 */
	private int displayState = -1;
	/**
	 * The sleep-timer countdown dialog built in showTimerCountDown; onTick writes to it only while
	 * it is showing, and onPause cancels it.
	 */
	private AlertDialog builder;
	////// PRIVATE STATICS
	private static final int SELECT_PHOTO = 346;
	/**
	 * Swipe thresholds for onFling: distances in pixels from MotionEvent coordinates, velocity in
	 * pixels per second as reported by GestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Prefix of a per-mode boolean preference key. For mode id 3 the key is "sensor_mode_dnda_3",
	 * and when that key is true, loadSensorMode does not pop the mode alert.
	 */
	private static final String ID_SENSOR_DNDA = "sensor_mode_dnda_";
	/**
	 * Last preset id passed to loadSensorMode, which compares it with the saved mode id.
	 */
	private int currentModeSpinnerIndex;
	/**
	 * Bundle key under which the last player state is saved and restored across recreation.
	 */
	private static final String ISTATE_SERVICE_STATE = "ISTATE_SERVICE_STATE";
	////// PUBLIC
	public static final int DISPLAY_FULL = 0;
	public static final int DISPLAY_1 = 1;
	public static final int DISPLAY_2 = 2;
	/**
	 * Elapsed times are formatted as a Date with the time-zone raw offset subtracted, so the
	 * fields read as elapsed time. Example: 95000 ms formats as "01:35".
	 */
	private final SimpleDateFormat timeFormatShort = new SimpleDateFormat("mm:ss", Locale.getDefault());
	/**
	 * Used only for values above 3600000 ms. Example: 3725000 ms formats as "01:02:05".
	 */
	private final SimpleDateFormat timeFormatLong = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
	/**
	 * The collapsed display state, which toggleDisplay switches to from DISPLAY_FULL and back.
	 */
	private static final int DISPLAY_MIN = 3;

	////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// smp is already set by onAttach, which runs before onCreate, so the preset list can be
		// read here.
		initModeSpinnerVars();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The controls must exist before the blank state below can be applied to them.
		initPlayerCtrlVars();
		initTrackInfoVars();
		initListeners();
		// Resets the play button, seek bar and duration text to a blank state until the first real
		// ACTION_NEW_STATE arrives.
		onMusicPlayerStateChanged(MusicPlayerServiceFullState.getBlankState());
		// Runs after the blank state so the last played track's artist and title are what stay on
		// screen.
		this.initTrackInfo();

		// initPlayerCtrlVars has just set DISPLAY_FULL, so any saved mode other than that
		// collapses the display with the usual animation.
		if (this.displayState != PrefsHelper.getPlayerDisplayMode(this.smp)) {
			this.toggleDisplay();
		}
	}

	////------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null bundle on first creation leaves the last state null, so the first broadcast is
		// treated as a change.
		this.restoreInstanceState(savedInstanceState);
		this.mActivity = (MainActivity) getActivity();
		this.toastHelper = new ToastHelper(this.mActivity);

		// Registers tooltips for the auto button and the album art with the app tooltip manager,
		// tagged with this class name and an orientation.
		smp.getTooltipManager().addTotooltip(new ToTooltip("auto sensor",
				R.string.tooltip_autosensor, 0,
				PlayerFragment.class.getName(), toggleAutoBtn,
				Orientation.ORIENTATION_UNKNOWN));

		ToTooltip albumartLongTouchTooltip =new ToTooltip("album art long touch",
				R.string.tooltip_album_art_long_touch, 0,
				PlayerFragment.class.getName(), albumArtIV,
				Orientation.ORIENTATION_UNKNOWN);

		ToTooltip albumartLShortTouchTooltip =new ToTooltip("album art short tap",
				R.string.tooltip_album_art_short_tap, 10,
				PlayerFragment.class.getName(), albumArtIV,
				Orientation.ORIENTATION_LANDSCAPE);

		// Both album-art tooltips point at the same view and share position id 1.
		albumartLongTouchTooltip.setPositionId(1);
		smp.getTooltipManager().addTotooltip(albumartLongTouchTooltip);

		albumartLShortTouchTooltip.setPositionId(1);
		smp.getTooltipManager().addTotooltip(albumartLShortTouchTooltip);

	}

	/**
	 * Reads back the parcelable written by onSaveInstanceState; a null bundle leaves the field as
	 * it was.
	 */
	private void restoreInstanceState(final Bundle savedState) {
		if (savedState != null) {
			this.mPlayerServiceFullState = savedState
					.getParcelable(ISTATE_SERVICE_STATE);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		this.getOrientation();
		// Each attach sets the orientation to unknown.
		this.setOrientation(Orientation.ORIENTATION_UNKNOWN);
		smp = (SensorMusicPlayer) this.getActivity().getApplication();

		// Registered here and unregistered in onDetach, so broadcasts are handled for the whole
		// attached lifetime, including while the fragment is stopped.
		this.registerReceiverAndActions();
	}

	@Override
	public void onPause() {

		// Dialogs and the countdown are closed on pause so they do not outlive the visible screen;
		// onPause checks each of them for null.
		if (this.builder != null)
			this.builder.cancel();

		if (this.myCountDownTimer != null)
			this.myCountDownTimer.cancel();

		if (modeAlert != null) {
			this.modeAlert.dismiss();
		}
		if (actionAlert != null) {
			this.actionAlert.dismiss();
		}
		// bitmap cache
		if (mImageFetcher != null) {
			// Flush will call fflush on all items in the mImageCaches HashSet
			// which will cause the DiskCache to be written to store.
			this.mImageFetcher.setPauseWork(false);
			// Pending image loads stop early while paused; onResume clears this flag again.
			this.mImageFetcher.setExitTasksEarly(true);
			// Writes the image cache to storage before the fragment may be killed.
			this.mImageFetcher.flushCache();
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with restoreInstanceState in onActivityCreated.
		outState.putParcelable(ISTATE_SERVICE_STATE, this.mPlayerServiceFullState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mImageFetcher was created in onStart, which always runs before onResume.
		this.mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// catching it keeps detach from failing.
		try {
			ProgressDialogFragment.dismissInstance();
			this.getActivity().unregisterReceiver(this.receiver);
		} catch (IllegalArgumentException e) {}
	}

	////////// DEFAULTS METHOD OVERRIDE -------------------------------------------------
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		this.mainView = inflater.inflate(R.layout.player_frag, container, false);
		return this.mainView;
	}

	////////// LISTENERS ----------------------------------------------------------------
	private void initModeSpinnerVars() {

		// Builds three parallel arrays, one entry per preset, in getAllPresets order. Spinner
		// positions are later passed to getPresetByID and loadSensorMode as ids, so this order
		// sets the mapping from position to preset.
		SensorMode[] presets = SensorModeHelper.getInstance(smp).getAllPresets();

		Integer[] labels = new Integer[presets.length];
		Integer[] drawablesEnabled = new Integer[presets.length];
		Integer[] drawablesDisabled = new Integer[presets.length];

		int i = 0;
		for (SensorMode preset : presets) {
			labels[i] = preset.getLabelID();
			drawablesEnabled[i] = preset.getDrawableEnabledID();
			drawablesDisabled[i] = preset.getDrawableDisabledID();
			i++;
		}

		mSpinnerAdapter = new SpinnerAdapter(this.getActivity(), labels,
				drawablesEnabled, drawablesDisabled, true);
	}

	/**
	 * Listens for player state, sensor mode and sensor service changes, timer refreshes, playlist
	 * clears and display switches.
	 */
	private void registerReceiverAndActions() {
		final Activity activity = this.getActivity();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(MusicPlayerService.ACTION_NEW_STATE);
		filter.addAction(SensorService.IS_NEW_MODE_LOADED);
		filter.addAction(MyIntentAction.IS_PLAYLIST_CLEARED);
		filter.addAction(MyIntentAction.DO_REFRESH_TIMER_BUTTON);
		filter.addAction(MyIntentAction.IS_STOP_BY_SYSTEM);
		filter.addAction(SensorService.IS_SENSOR_SERVICE_STARTED);
		filter.addAction(SensorService.IS_SENSOR_SERVICE_STOPPED);
		filter.addAction(MyIntentAction.DO_SWITCH_PLAYER_DISPLAY);
		// Requiring INTERNAL_BROADCAST_PERMISSION limits delivery to senders holding that
		// permission; the null handler runs onReceive on the main thread.
		activity.registerReceiver(this.receiver, filter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);
	}

	/**
	 * Switches between DISPLAY_FULL and DISPLAY_MIN by animating the toggle container and both
	 * time labels, then stores the new state in preferences.
	 */
	private void toggleDisplay() {

		switch (this.displayState) {

			case DISPLAY_FULL :

				final Animation btnCtnrAnimation = AnimationUtils
						.loadAnimation(getActivity(),
								R.anim.btn_ctnr_disappear_down);
				final Animation trackTimeAnimation = AnimationUtils
						.loadAnimation(getActivity(),
								R.anim.track_time_disappear);

				this.toggleButtonCtnr.startAnimation(btnCtnrAnimation);
				this.currentTrackProgressTV.startAnimation(trackTimeAnimation);
				this.totalTrackDurationTV.startAnimation(trackTimeAnimation);

				// The state changes at once, before the animation ends, so a second toggle during
				// the animation goes back the other way.
				this.displayState = DISPLAY_MIN;

				btnCtnrAnimation
						.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(
									final Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									final Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									final Animation animation) {
								// Views are hidden only when the collapse animation ends, so they
								// stay visible while they animate out.
								PlayerFragment.this.toggleButtonCtnr
										.setVisibility(View.GONE);
								PlayerFragment.this.currentTrackProgressTV
										.setVisibility(View.GONE);
								PlayerFragment.this.totalTrackDurationTV
										.setVisibility(View.GONE);
							}
						});

				break;

			case DISPLAY_MIN :

				// show the toggle btn container again
				final Animation btnCtnrAnimation2 = AnimationUtils
						.loadAnimation(getActivity(),
								R.anim.btn_ctnr_reappear_up);
				final Animation trackTimeAnimation2 = AnimationUtils
						.loadAnimation(getActivity(),
								R.anim.track_time_reappear);

				this.toggleButtonCtnr.startAnimation(btnCtnrAnimation2);
				this.currentTrackProgressTV.startAnimation(trackTimeAnimation2);
				this.totalTrackDurationTV.startAnimation(trackTimeAnimation2);

				this.displayState = DISPLAY_FULL;

				btnCtnrAnimation2
						.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(
									final Animation animation) {

								// On expand the views are made visible as the animation starts,
								// otherwise the reappear animation would not be seen.
								PlayerFragment.this.toggleButtonCtnr
										.setVisibility(View.VISIBLE);
								PlayerFragment.this.currentTrackProgressTV
										.setVisibility(View.VISIBLE);
								PlayerFragment.this.totalTrackDurationTV
										.setVisibility(View.VISIBLE);

							}

							@Override
							public void onAnimationRepeat(
									final Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									final Animation animation) {
							}
						});

				break;

		}

		// Saved on every toggle; onStart compares the stored mode with the fresh DISPLAY_FULL
		// state.
		final SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity()).edit();
		PrefsHelper.setPlayerDisplayMode(editor, this.displayState);
		editor.apply();
	}

	private void initListeners() {
		this.trackProgressSeekbar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					// True only between the start and end of a touch drag, so progress set by
					// onMusicPlayerStateChanged does not seek playback.
					private boolean userTouching = false;

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						this.userTouching = false;
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
						this.userTouching = true;
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser) {

						// Progress is in milliseconds, because the max is set from the track
						// duration and the progress from the playing position.
						if (this.userTouching) {
							PlayerFragment.this.smp
									.setCurrentTrackPlaybackPosition(progress);
						}

						SimpleDateFormat sdf = PlayerFragment.this.timeFormatShort;
						// Past one hour the hh:mm:ss format is used. Example: 3725000 ms shows as
						// "01:02:05", while 754000 ms shows as "12:34".
						if (progress > 3600000) {
							sdf = PlayerFragment.this.timeFormatLong;
						}

						PlayerFragment.this.currentTrackProgressTV
								.setText(sdf.format(new Date(progress- TimeZone.getDefault().getRawOffset())));
					}
				});

		// A long press on the album art opens the contextual actions in onLongClick.
		this.albumArtIV.setOnLongClickListener(this);

	}

	private void initPlayerCtrlVars() {

		this.toggleButtonCtnr = (ViewGroup) this.mainView
				.findViewById(R.id.toggle_button_ctnr);
		// A freshly inflated layout shows every control, so the state starts at DISPLAY_FULL;
		// onStart then applies the saved mode.
		this.displayState = DISPLAY_FULL;
		this.nextBtn = (ImageButton) this.mainView.findViewById(R.id.nextBtn);
		this.stoptBtn = (ImageButton) this.mainView.findViewById(R.id.stopBtn);
		this.pwrBtn = (ImageButton) this.mainView.findViewById(R.id.pwrBtn);
		this.playPauseBtn = (ImageButton) this.mainView
				.findViewById(R.id.playPauseBtn);
		this.prevBtn = (ImageButton) this.mainView.findViewById(R.id.prevBtn);
		this.trackProgressSeekbar = (SeekBar) this.mainView
				.findViewById(R.id.trackProgressSeekbar);
		this.currentTrackProgressTV = (TextView) this.mainView
				.findViewById(R.id.currentTrackProgressTV);
		this.totalTrackDurationTV = (TextView) this.mainView
				.findViewById(R.id.totalTrackDurationTV);
		this.toggleRdmBtn = (ImageView) this.mainView
				.findViewById(R.id.toggleRdmBtn);
		this.toggleRptBtn = (ImageView) this.mainView
				.findViewById(R.id.toggleRptBtn);
		this.toggleTimerBtn = (ImageView) this.mainView
				.findViewById(R.id.toggleTimerBtn);
		this.toggleAutoBtn = (ImageView) this.mainView
				.findViewById(R.id.toggleAutoBtn);

		this.nextBtn.setOnClickListener(this);
		this.stoptBtn.setOnClickListener(this);
		this.pwrBtn.setOnClickListener(this);
		this.playPauseBtn.setOnClickListener(this);
		this.prevBtn.setOnClickListener(this);
		this.toggleRdmBtn.setOnClickListener(this);
		this.toggleRptBtn.setOnClickListener(this);
		this.toggleTimerBtn.setOnClickListener(this);
		this.toggleAutoBtn.setOnClickListener(this);

		// Returning false leaves a long press on next unconsumed.
		this.nextBtn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				return false;
			}
		});

		// Fed by onTouch from the album art view, so swipes and taps on the art reach the gesture
		// callbacks.
		this.gDetector = new GestureDetector(this);

		// Sets the icons from the current preferences without toasts, since the user changed
		// nothing.
		this.refreshRdmToggleBtn(false);
		this.refreshRptToggleBtn(false);
		this.refreshTimerToggleBtn();
		this.refreshAutoToggleBtn(false);
	}

	////------------------
	private void toggleRandomMode() {

		final SharedPreferences.Editor editor = PrefsHelper
				.getAPrefEditor(this.getActivity());
		PrefsHelper.setRdmPlayMode(editor,
				!PrefsHelper.isRdmPlayMode(this.getActivity()));
		editor.apply();

		// The played-track history is cleared each time random mode flips.
		TracklistService.clearPlayedTrackHistory();

		this.refreshRdmToggleBtn(true);
	}

	private void toggleAutoSensorMode() {
		// Flips the stored auto-sensor preference through AutoSensorService, then redraws the
		// button with a toast.
		AutoSensorService.setAutoSensorMode(this.getActivity(),
				!PrefsHelper.isAutoSensorMode(this.getActivity()));
		this.refreshAutoToggleBtn(true);
	}

	private void nextRepeatMode() {

		// Advances the repeat mode by one and wraps to REPEAT_NOTHING once the value passes
		// REPEAT_TRACK. Example: when the stored mode is REPEAT_TRACK, adding one exceeds it and
		// gives REPEAT_NOTHING.
		int nextRepeatMode = TracklistService
				.getRepeatPlayMode(this.getActivity()) + 1;
		nextRepeatMode = (nextRepeatMode > TracklistService.REPEAT_TRACK) ? TracklistService.REPEAT_NOTHING : nextRepeatMode;

		TracklistService
				.setRepeatPlayMode(this.getActivity(), nextRepeatMode);
		this.refreshRptToggleBtn(true);
	}

	private void toggleTimerMode() {

		// With a sleep timer running, the remaining time is shown; otherwise the dialog for
		// setting a timer opens.
		if (PrefsHelper.isSleeprMode(this.getActivity())) {
			this.showTimerCountDown();
		} else {

			final SleepTimerAlert sta = SleepTimerAlert.newInstance();
			sta.show(this.getFragmentManager(), "tag");
		}

	}

	/**
	 * Shows a dialog whose message counts down to the stored timer time. "Stop" clears the timer
	 * and reopens the setup dialog; OK just stops the countdown updates.
	 */
	private void showTimerCountDown() {

		this.builder = new AlertDialog.Builder(this.getActivity()).create();
		this.builder.setTitle(R.string.sleep_timer);
		this.builder.setMessage("");
		this.builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {

						final SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(smp).edit();
						// Clears the sleep flag first, so the refresh broadcast below draws the
						// button as unpressed.
						PrefsHelper.setSleepMode(editor, false);
						editor.apply();

						smp.sendBroadcast(new Intent(
								MyIntentAction.DO_REFRESH_TIMER_BUTTON));

						final Context context = PlayerFragment.this
								.getActivity().getApplicationContext();
						final AlarmManager am = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);
						final Intent stopByTimerIntent = new Intent(
								MyIntentAction.DO_STOP_BY_TIMER);
						// Builds a PendingIntent with the same action and request code 0, so
						// cancel removes any alarm set with a matching intent.
						final PendingIntent pendingStopByTimerIntent = PendingIntent
								.getBroadcast(context, 0, stopByTimerIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						am.cancel(pendingStopByTimerIntent);

						// Stops updates for the dialog that is being closed, before a new timer
						// can be set.
						PlayerFragment.this.myCountDownTimer.cancel();

						final SleepTimerAlert sta = SleepTimerAlert
								.newInstance();
						sta.show(PlayerFragment.this.getFragmentManager(),
								"tag");

					}
				});
		this.builder.setButton(DialogInterface.BUTTON_POSITIVE,
				this.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {

						PlayerFragment.this.myCountDownTimer.cancel();
					}
				});

		// Only the two buttons close the dialog, so the countdown cancel in each of them is
		// reached.
		this.builder.setCanceledOnTouchOutside(false);
		try {
			// A failure to show the dialog is only printed; the countdown below still starts.
			this.builder.show();
		} catch (final Exception e) {e.printStackTrace();}

		// then countdown
		final Calendar setTime = PrefsHelper
				.getTimerSetTime(this.getActivity());
		// If the stored time has already passed, timeLeft is zero or negative.
		final long timeLeft = setTime.getTimeInMillis()
				- System.currentTimeMillis();

		final String stopIn = this.getString(R.string.stop_in);
		final String stopAtTheEndOfTheTrack = this
				.getString(R.string.stop_at_the_end_the_track);

		this.myCountDownTimer = new CountDownTimer(timeLeft, 1000) {

			@Override
			public void onTick(final long millisUntilFinished) {
				// Nothing is written once the dialog is no longer showing.
				if (PlayerFragment.this.builder.isShowing()) {
					String message = stopIn;

					// Splits the remaining milliseconds into hours, minutes and seconds. Example:
					// 3725000 gives 1, 62 - 60 = 2 and 3725 - 3600 - 120 = 5.
					final int hourLeft = (int) Math
							.floor(millisUntilFinished / 3600000);
					final int minLeft = (int) Math
							.floor(millisUntilFinished / 60000) - hourLeft * 60;
					final int secLeft = (int) Math
							.floor(millisUntilFinished / 1000) - hourLeft
							* 60
							- minLeft * 60;

					// Seconds are dropped once hours are shown. Example: 3725000 ms reads "1h 2m",
					// 125000 ms reads "2m 5s" and 9000 ms reads "9s".
					if (hourLeft == 0) {
						if (minLeft == 0) {
							message += " " + String.valueOf(secLeft) + "s";
						} else {
							message += " " + String.valueOf(minLeft) + "m "
									+ String.valueOf(secLeft) + "s";
						}
					} else {
						message += " " + String.valueOf(hourLeft) + "h "
								+ String.valueOf(minLeft) + "m";
					}
					PlayerFragment.this.builder.setMessage(message);
				}
			}

			@Override
			public void onFinish() {
				// Only the wait-for-end-of-track case changes the text; otherwise the last tick's
				// message stays.
				final boolean waitEndOfTrackToStopByTimer = PrefsHelper
						.getWaitEndOfTrackPref(PlayerFragment.this
								.getActivity());
				if (waitEndOfTrackToStopByTimer) {
					PlayerFragment.this.builder
							.setMessage(stopAtTheEndOfTheTrack);
				}
			}
		}.start();

	}

	////////// TOGGLE BUTTON RELATED ----------------------------------------------------
	private void refreshTimerToggleBtn() {
		// Reads preferences through mActivity, so this must not run before onActivityCreated.
		if (PrefsHelper.isSleeprMode(this.mActivity)) {
			this.toggleTimerBtn.setImageResource(R.drawable.toggle_timer_pressed);
		} else {
			this.toggleTimerBtn.setImageResource(R.drawable.toggle_timer_unpressed);
		}
	}

	/**
	 * The toast, when asked for, names the mode that is now active.
	 */
	private void refreshRdmToggleBtn(final boolean toasted) {
		if (PrefsHelper.isRdmPlayMode(this.mActivity)) {
			if (toasted)
				this.toastHelper.toastIt(R.string.random_playing, Toast.LENGTH_SHORT);
			this.toggleRdmBtn.setImageResource(R.drawable.toggle_rdm_pressed);
		} else {
			if (toasted)
				this.toastHelper.toastIt(R.string.regular_playing, Toast.LENGTH_SHORT);
			this.toggleRdmBtn.setImageResource(R.drawable.toggle_rdm_unpressed);
		}
	}

	/**
	 * Chooses among four icons: auto mode on or off, crossed with whether a bound player is not
	 * stopped. With no bound service, or with playback stopped, the button is disabled but still
	 * shows the preference.
	 */
	private void refreshAutoToggleBtn(final boolean toasted) {
		final MusicPlayerService musicPlayerService = this.mActivity
				.getMusicPlayerService();
		if (PrefsHelper.isAutoSensorMode(this.smp)) {
			if (toasted)
				this.toastHelper.toastIt(R.string.auto_sensor_mode_enabled, Toast.LENGTH_SHORT);
			if (musicPlayerService != null
					&& musicPlayerService.getFullState().playerState != PlayerState.Stopped) {
				this.toggleAutoBtn.setImageResource(R.drawable.toggle_auto_pressed);
				this.toggleAutoBtn.setEnabled(true);
			} else {
				this.toggleAutoBtn.setImageResource(R.drawable.toggle_auto_pressed_disabled);
				this.toggleAutoBtn.setEnabled(false);
			}
		} else {
			if (toasted)
				this.toastHelper.toastIt(R.string.auto_sensor_mode_disabled, Toast.LENGTH_SHORT);
			if (musicPlayerService != null
					&& musicPlayerService.getFullState().playerState != PlayerState.Stopped) {
				this.toggleAutoBtn.setImageResource(R.drawable.toggle_auto_unpressed);
				this.toggleAutoBtn.setEnabled(true);
			} else {
				this.toggleAutoBtn
						.setImageResource(R.drawable.toggle_auto_unpressed_disabled);
				this.toggleAutoBtn.setEnabled(false);
			}
		}
	}

	private void refreshRptToggleBtn(final boolean toasted) {
		// Any other repeat mode leaves the icon unchanged and toastRes at 0.
		int toastRes = 0;
		switch (TracklistService.getRepeatPlayMode(this.getActivity())) {
			case TracklistService.REPEAT_NOTHING :
				toastRes = R.string.regular_playing;
				this.toggleRptBtn.setImageResource(R.drawable.toggle_rpt_unpressed);
				break;
			case TracklistService.REPEAT_TRACKLIST :
				toastRes = R.string.repeat_tracklist;
				this.toggleRptBtn.setImageResource(R.drawable.toggle_rpt_tracklist);
				break;
			case TracklistService.REPEAT_TRACK :
				toastRes = R.string.repeat_track;
				this.toggleRptBtn.setImageResource(R.drawable.toggle_rpt_1);
				break;
		}
		// toastRes is 0 when the repeat mode matched none of the cases.
		if (toasted)
			this.toastHelper.toastIt(toastRes, Toast.LENGTH_SHORT);
	}

	////////// TRACK INFO -------------------------------------------------
	private void initTrackInfoVars() {

		// Sets the memory cache share to a quarter; the fetcher itself uses the shared application
		// cache added below.
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this.getActivity(), this.IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

		this.albumArtIV = (RecyclingImageView) this.mainView
				.findViewById(R.id.trackInfoBackground);
		// Touches on the album art go to onTouch and on to the gesture detector.
		this.albumArtIV.setOnTouchListener(this);

		// The ImageFetcher takes care of loading images into the album art view
		// asynchronously
		this.mImageFetcher = new ImageFetcher(this.getActivity(),
				this.albumArtIV.getMeasuredWidth(),
				this.albumArtIV.getMeasuredHeight());
		// Shares the application-wide image cache, so art loaded elsewhere is reused here.
		this.mImageFetcher.addImageCache(SensorMusicPlayer.getImageCache());

		final LinearLayout trackInfoGradientLayer = (LinearLayout) this.mainView
				.findViewById(R.id.trackInfoGradientLayer);

		this.currentArtistTv = (TextView) this.mainView
				.findViewById(R.id.currentArtistTv);
		this.currentTitleTv = (TextView) this.mainView
				.findViewById(R.id.currentTitleTv);

		// The shader is rebuilt for each size: opaque black at the top, transparent from 20% to
		// 60%, then black again at the bottom. Example: for a height of 400, black at 0 fades out
		// by 80 and comes back in from 240 to 400.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

			@Override
			public Shader resize(final int width, final int height) {
				final LinearGradient lg = new LinearGradient(0, 0, 0, height,
						new int[] { Color.argb(255, 0, 0, 0), Color.TRANSPARENT,
								Color.TRANSPARENT, Color.argb(255, 0, 0, 0) },
						new float[] { 0, .2f, .6f, 1 }, TileMode.REPEAT);
				final Matrix matrix = new Matrix();
				lg.getLocalMatrix(matrix);
				lg.setLocalMatrix(matrix);
				return lg;
			}
		};
		final PaintDrawable p = new PaintDrawable();
		p.setShape(new RectShape());
		p.setShaderFactory(sf);
		p.setDither(true);
		p.setFilterBitmap(true);
		trackInfoGradientLayer.setBackgroundDrawable(p);
	}

	/**
	 * Shows the last played track. If none is stored and the bound tracklist has entries, it shows
	 * the first entry and saves it as the last played track.
	 */
	public void initTrackInfo() {
		Track lastPlayedTrack = MusicPlayerService
				.getLastPlayedTrack(this.mActivity);
		final TracklistService tlService = this.mActivity.getTracklistService();
		// tlService is null until the activity has bound the tracklist service; then a missing
		// last track stays null and the labels are cleared.
		if (lastPlayedTrack == null && tlService != null
				&& tlService.getCount() > 0) {
			lastPlayedTrack = this.mActivity.getTracklistService().getTrackAt(
					0);
			PrefsHelper.setLastPlayedTrack(
					PrefsHelper.getAPrefEditor(this.mActivity),
					lastPlayedTrack).apply();
		}
		this.updateTrackInfo(lastPlayedTrack);
	}

	/**
	 * Skips the work when the shown artist and title already match, which avoids reloading album
	 * art. A null track clears both labels and loads no image.
	 */
	private void updateTrackInfo(final Track currentTrack) {
		if (this.currentArtistTv == null) {
			Log.e("this should not happen");
		} else if (currentTrack != null
				&& currentTrack.artist.equals(this.currentArtistTv.getText())
				&& currentTrack.title.equals(this.currentTitleTv.getText())) {
			Log.d("this call was useless");
		} else {
			Log.d("good call !");
			String artist = "";
			String title = "";
			if (currentTrack != null) {
				artist = currentTrack.artist;
				title = currentTrack.title;
				// Loads the album art asynchronously through the fetcher, keyed by the URI built
				// from albumId.
				this.mImageFetcher.loadImage(AlbumArtHelper.getAlbumArtUri(
						this.getActivity(), currentTrack.albumId),
						this.albumArtIV);
			}
			this.currentArtistTv.setText(artist);
			this.currentTitleTv.setText(title);
		}
	}

	////////// HANDLERS -----------------------------------------------------------------
	private void onMusicPlayerStateChanged(final MusicPlayerServiceFullState newState) {

		// Every state except Playing shows the play icon.
		if (newState.playerState != PlayerState.Playing) {
			this.playPauseBtn.setImageResource(R.drawable.playbtn);
		} else {
			this.playPauseBtn.setImageResource(R.drawable.pausebtn);
		}
		// Positions are in milliseconds and land in the seek bar without seeking, because
		// userTouching is false.
		this.trackProgressSeekbar.setProgress(newState.playingPosition);

		// Max, total time and track info are refreshed only on the first state or when the
		// duration changes, so a new track with the same duration as the last does not pass
		// through here.
		if (this.mPlayerServiceFullState == null
				|| this.mPlayerServiceFullState.getTrackDuration() != newState
						.getTrackDuration()) {

			this.trackProgressSeekbar.setMax(newState.getTrackDuration());
			SimpleDateFormat sdf = this.timeFormatShort;
			// Same format choice as the elapsed time: a duration over 3600000 ms uses hh:mm:ss.
			if (newState.getTrackDuration() > 3600000) {
				sdf = this.timeFormatLong;
			}
			this.totalTrackDurationTV.setText(sdf.format(new Date(newState.getTrackDuration()
					- TimeZone.getDefault().getRawOffset())));
			this.updateTrackInfo(newState.currentTrack);
		}

		// Fires only on a change into Playing from a known previous state.
		if ( this.mPlayerServiceFullState != null
				&& this.mPlayerServiceFullState.playerState != newState.playerState
				&& newState.playerState == PlayerState.Playing) {
			// player has started playing, so re-apply the auto sensor mode
			AutoSensorService.setAutoSensorMode(this.getActivity(),
					PrefsHelper.isAutoSensorMode(this.getActivity()));
			this.refreshAutoToggleBtn(false);
		}

		// Stored last, so the checks above compare against the previous state.
		this.mPlayerServiceFullState = newState;

	}

	/**
	 * Routes each registered action to a handler; actions not matched here are ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if (MusicPlayerService.ACTION_NEW_STATE.equals(action)) {
				final MusicPlayerServiceFullState newState = intent
						.getParcelableExtra(MusicPlayerService.EXTRA_FULL_STATE);
				PlayerFragment.this.onMusicPlayerStateChanged(newState);
			} else if (SensorService.IS_NEW_MODE_LOADED.equals(action)) {

				// -1 is the default when the extra is missing; the guard below ignores it and also
				// skips when the spinner already shows that preset.
				final int newPresetId = intent
						.getIntExtra(
								SensorService.IS_NEW_MODE_LOADED_MODE_ID_INTENT_KEY,
								-1);
				if (modeSpinner != null
						&& smp != null
						&& modeSpinner.getSelectedItemPosition() != newPresetId
						&& newPresetId >= 0) {
					modeSpinner.setSilentSelection(newPresetId);
				}

			} else if (MyIntentAction.DO_REFRESH_TIMER_BUTTON
					.equals(action) || MyIntentAction.IS_STOP_BY_SYSTEM.equals(action)) {
				PlayerFragment.this.refreshTimerToggleBtn();
			} else if (SensorService.IS_SENSOR_SERVICE_STARTED.equals(action)) {
				PlayerFragment.this.refreshAutoToggleBtn(false);
				// The adapter gets the sensor service state alongside the auto button.
				PlayerFragment.this.mSpinnerAdapter.setSensorServiceActive(true);
			} else if (SensorService.IS_SENSOR_SERVICE_STOPPED.equals(action)) {
				PlayerFragment.this.refreshAutoToggleBtn(false);
				PlayerFragment.this.mSpinnerAdapter.setSensorServiceActive(false);
			} else if (MyIntentAction.DO_SWITCH_PLAYER_DISPLAY.equals(action)) {
				PlayerFragment.this.toggleDisplay();
			}
		}
	};

	////------------------

	////////// BUTTON LISTENERS ---------------------------------------------------------
	@Override
	public void onClick(final View src) {

		// Transport actions are sent as broadcasts, except play/pause, which goes through
		// MusicPlayerService.postPauseUnpause.
		switch (src.getId()) {

			case R.id.stopBtn : {
				this.mActivity.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
			}
				break;
			case R.id.toggleRdmBtn :
				this.toggleRandomMode();
				break;
			case R.id.toggleRptBtn :
				this.nextRepeatMode();
				break;
			case R.id.toggleTimerBtn :
				this.toggleTimerMode();
				break;
			case R.id.toggleAutoBtn :
				this.toggleAutoSensorMode();
				break;
			// Power stops the sensor service first, then playback, then broadcasts the shutdown.
			case R.id.pwrBtn : {
				// Sensor
				SensorService.stopService(this.mActivity);

				// Media
				this.mActivity.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
				this.mActivity.sendBroadcast(new Intent(
						MyIntentAction.DO_SHUTDOWN));

			}
				break;
			case R.id.prevBtn : {
				this.mActivity.sendBroadcast(new Intent(TracklistService.DO_PLAYBACK_PREVIOUS));
			}
				break;
			case R.id.playPauseBtn : {

				MusicPlayerService.postPauseUnpause(this.getActivity());
			}
				break;
			case R.id.nextBtn : {
				this.mActivity.sendBroadcast(new Intent(
						TracklistService.DO_PLAYBACK_NEXT));
			}
				break;

		}
	}

	@Override
	public boolean onLongClick(final View v) {

		switch (v.getId()) {
			case R.id.trackInfoBackground : {
				// Actions come from the last received state's track; before any state arrives,
				// nothing is offered.
				final Track currentTrack = (this.mPlayerServiceFullState != null) ? this.mPlayerServiceFullState.currentTrack
						: null;

				if (currentTrack != null) {
					final String artistKey = currentTrack.artistKey;

					// actions and categoryChoices are filled in step, so choice i runs action i.
					final ArrayList<Runnable> actions = new ArrayList<Runnable>();

					final Resources r = this.getResources();
					final ArrayList<CharSequence> categoryChoices = new ArrayList<CharSequence>();

					// The artist action is offered only for a non-empty artist key. It clears the
					// tracklist, then queries MediaStore by ARTIST_KEY and adds the results.
					if ((artistKey != null && artistKey.length() > 0)) {
						actions.add(new Runnable() {
							@Override
							public void run() {
								((MainActivity) PlayerFragment.this
										.getActivity()).getTracklistService()
										.clearAll(false, false);
								final Cursor tracksFromArtist = MediastoreHelper
										.getInstance(PlayerFragment.this.smp)
										.getTracksWithSelection(
												MediaStore.Audio.Media.ARTIST_KEY,
												artistKey);
								((MainActivity) PlayerFragment.this
										.getActivity()).getTracklistService()
										.addToTrackList(tracksFromArtist, true,
												null);
							}
						});
						categoryChoices.add(r
								.getText(R.string.clear_tracklist_and_play_artist));
					}
					final int albumId = currentTrack.albumId;
					// The album action needs a positive album id, which is queried as text.
					// Example: album 42 selects on ALBUM_ID "42".
					if (albumId > 0) {
						actions.add(new Runnable() {
							@Override
							public void run() {
								((MainActivity) PlayerFragment.this
										.getActivity()).getTracklistService()
										.clearAll(false, false);
								final Cursor tracksFromAlbum = MediastoreHelper
										.getInstance(PlayerFragment.this.smp)
										.getTracksWithSelection(
												MediaStore.Audio.Media.ALBUM_ID,
												"" + albumId);
								((MainActivity) PlayerFragment.this
										.getActivity()).getTracklistService()
										.addToTrackList(tracksFromAlbum, true,
												null);
							}
						});
						categoryChoices.add(r
								.getText(R.string.clear_tracklist_and_play_album));
					}
					// The change-art choice is always added, so the list always holds at least one
					// entry.
					categoryChoices.add(r
							.getText(R.string.change_default_album_art));
					actions.add(new Runnable() {
						@Override
						public void run() {
							// Opens an image picker; the result comes back in onActivityResult
							// under SELECT_PHOTO.
							final Intent photoPickerIntent = new Intent(
									Intent.ACTION_PICK);
							photoPickerIntent.setType("image/*");
							PlayerFragment.this.startActivityForResult(
									photoPickerIntent, SELECT_PHOTO);
						}
					});

					if (categoryChoices.size() > 0) {
						this.displayContextualOptions(categoryChoices, actions);
					}
				}

			}
				break;

		}

		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case SELECT_PHOTO :
				// A cancelled pick or a result without a URI leaves the preferences unchanged.
				if (resultCode == Activity.RESULT_OK && data != null
						&& data.getData() != null) {
					final Uri selectedImageUri = data.getData();

					final SharedPreferences.Editor prefEditor = PrefsHelper
							.getAPrefEditor(this.getActivity());
					// Stores the picked image URI as the default album art and turns on its use;
					// commit writes synchronously.
					PrefsHelper
							.setDefaultAlbumArt(prefEditor,
									selectedImageUri.toString());
					PrefsHelper.setUseDefaultArtwork(prefEditor, true);
					prefEditor.commit();
				}
		}
	}

	////////// MENU ---------------------------------------------------------------------
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		inflater.inflate(R.menu.player_options, menu);

		final MenuItem menuItem = menu
				.findItem(R.id.option_sensor_mode_spinner);
		// The spinner is the menu item's action view, so it only exists once the menu has been
		// created; the receiver checks it for null.
		this.modeSpinner = (MySpinner) menuItem.getActionView();
		// The adapter and listeners are attached before the saved mode is selected.
		this.addSpinnerListeners();

		this.modeSpinner.setSilentSelection(PrefsHelper
				.getSavedSensorModeId(this.mActivity));

		super.onCreateOptionsMenu(menu, inflater);

		smp.getTooltipManager().addTotooltip(new ToTooltip("sensor_selector",
				R.string.tooltip_sensor_mode_selector, 10,
				PlayerFragment.class.getName(), menu,
				R.id.option_sensor_mode_spinner,
				Orientation.ORIENTATION_UNKNOWN));

	}

	/**
	 * Switches to a preset chosen by the user. The no-sensor preset stops the sensor service; a
	 * preset different from the saved one is loaded, and its alert is shown unless its
	 * do-not-display flag is set.
	 */
	private void loadSensorMode(final int presetId) {

		final SensorMode mode = SensorModeHelper.getInstance(smp).getPresetByID(presetId);

		this.currentModeSpinnerIndex = presetId;
		// The no-sensor mode stops the sensor service.
		if (this.currentModeSpinnerIndex == SensorModeHelper.SENSOR_MODE_NOSENSOR_ID) {
			SensorService.stopService(this.mActivity);
		}
		if (PrefsHelper.getSavedSensorModeId(this.mActivity) != this.currentModeSpinnerIndex) {

			// load new preset
			SensorService.loadSensorMode(smp, currentModeSpinnerIndex, false);
			// start helper if necessary
			if (!PreferenceManager
					.getDefaultSharedPreferences(this.getActivity())
					.getBoolean(PlayerFragment.ID_SENSOR_DNDA + mode.getId(),
							false)) {

				// Any earlier mode alert is dismissed, so only one is shown at a time.
				if (this.modeAlert != null) {
					this.modeAlert.dismiss();
				}

				this.modeAlert = SensorModeAlert.newInstance(mode, true,
						PlayerFragment.ID_SENSOR_DNDA + mode.getId(), false);
				this.modeAlert.show(this.getFragmentManager(), "tag");

			}
		}

	}

	private void addSpinnerListeners() {
		this.modeSpinner.setAdapter(this.mSpinnerAdapter);

		this.mSpinnerAdapter
				.setOnDropDownEventsListener(new SpinnerAdapter.OnDropDownEventsListener() {

					@Override
					public void onDropDownAttached() {
						// Opening the dropdown turns auto sensor mode off and tells the user with
						// a toast.
						if (PrefsHelper.isAutoSensorMode(smp)) {
							AutoSensorService.setAutoSensorMode(getActivity(),
									false);
							PlayerFragment.this.refreshAutoToggleBtn(true);
						}
					}

					@Override
					public void onItemButtonClicked(final int position) {

						// An item's button selects that preset and opens its help with the
						// direct-to-settings flag set.
						PlayerFragment.this.modeSpinner.setSelection(position);

						PlayerFragment.this.popSensorHelp(position, true);

						switch (position) {

						}
					}

				});

		this.modeSpinner
				.setMyOnItemSelectedListener(new MySpinner.MyOnItemSelectedListener() {

					// Selection changes alone load nothing; loading happens in
					// onItemManualySelected.
					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int position, final long id) {
					}

					@Override
					public void onNothingSelected(final AdapterView<?> parent) {
					}

					@Override
					public void onItemManualySelected(final int position) {
						// Loads the chosen preset, then logs an analytics event named with its
						// readable name.
						PlayerFragment.this.loadSensorMode(position);
						Map<String,String> articleParams = new HashMap<String, String>();
						articleParams.put("type",SensorModeHelper.getInstance(smp)
								.getPresetByID(position).getReadableName());
						FlurryAgent.logEvent("new_sensor_mode_selected", articleParams);
					}
				});

		// A long press on the spinner shows help for the current preset.
		this.modeSpinner.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				PlayerFragment.this.popSensorHelp(false);
				return false;
			}
		});
	}

	/**
	 * Uses the spinner's current position as the preset id.
	 */
	private void popSensorHelp(final boolean direct2settings) {
		this.popSensorHelp(this.modeSpinner.getSelectedItemPosition(), direct2settings);
	}

	/**
	 * Replaces any open mode alert with a new one for the given preset; the do-not-display key is
	 * built the same way as in loadSensorMode.
	 */
	private void popSensorHelp(final int sensorId, final boolean direct2settings) {
		final SensorMode mode = SensorModeHelper.getInstance(smp).getPresetByID(sensorId);
		if (modeAlert != null) {
			modeAlert.dismiss();
		}
		modeAlert = SensorModeAlert.newInstance(mode, false,
				PlayerFragment.ID_SENSOR_DNDA + mode.getId(),
				direct2settings);
		modeAlert.show(this.getFragmentManager(), "tag");
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

			case R.id.option_display_prefs :
				// Opens the preferences screen.
				this.startActivity(new Intent(this.getActivity(),
						PrefsActivity.class));
				break;
			case R.id.option_sound_effects :
				// Needs the player service: nothing opens before it is bound. A null soundEffects
				// value means no equaliser support.
				if (mActivity.getMusicPlayerService() == null)
					break;
				if (mActivity.getMusicPlayerService().getSoundEffects() != null) {
					this.startActivity(new Intent(this.mActivity, SoundEffectsActivity.class));
				}else {
					this.toastHelper.toastIt(R.string.no_eq_for_your_device, Toast.LENGTH_LONG);
				}

				break;
			case R.id.option_fb :
				// Delegates to the application object.
				smp.displayFacebookPage();
				break;
			case R.id.option_sensor_help :
				this.popSensorHelp(false);
				break;
		}

		// Every item also falls through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	////////// MISC METHODS -------------------------------------------------------------

	private void displayContextualOptions(final ArrayList<CharSequence> options,
			final ArrayList<Runnable> actions) {

		// The lists are paired by index; a size mismatch only logs an error and shows nothing.
		if (options.size() != actions.size()) {
			Log.e("arrays 'options' and 'actions' should have the same size !");
		} else {
			// The alert gets this fragment together with both lists.
			this.actionAlert = ChooseActionAlert.newInstance(this,
					options, actions);
			this.actionAlert.show(this.getFragmentManager(), "tag");

		}

	}

	@Override
	public void onActionChosen() {
	}

	////////// LISTENERS / GESTURES  ----------------------------------------------------
	@Override
	public boolean onDown(final MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// A single tap on the album art is only broadcast; the receivers of
		// IS_TRACKINFO_BG_CLICKED decide what it does.
		this.smp.sendBroadcast(new Intent(MyIntentAction.IS_TRACKINFO_BG_CLICKED));
		return false;
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {

		// A fling that drifts more than 250 pixels vertically is not treated as a swipe.
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			return false;
		}
		// right to left swipe
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			this.smp.sendBroadcast(new Intent(TracklistService.DO_PLAYBACK_NEXT));
		}
		// left to right swipe
		else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			this.smp.sendBroadcast(new Intent(TracklistService.DO_PLAYBACK_PREVIOUS));
		}

		return false;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent me) {
		// The detector's result is returned as the touch result for the album art view.
		return this.gDetector.onTouchEvent(me);
	}

	//////////////////////////////
	@Override
	public void setOrientation(final Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public void onFocusGain() {}

	@Override
	public void onFragmentTabReselected() {}

	@Override
	public Orientation getOrientation() {
		return this.orientation;
	}

	/**
	 * Cache directory name passed to the image cache parameters in initTrackInfoVars.
	 */
	private final String IMAGE_CACHE_DIR = "cache";

	/**
	 * Each view made for the switcher fills its frame and is center-cropped, built on the
	 * application context.
	 */
	@Override
	public View makeView() {
		final ImageView i = new ImageView(this.smp);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return i;
	}
}
