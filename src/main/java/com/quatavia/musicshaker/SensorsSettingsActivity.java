package com.quatavia.musicshaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatavia.musicshaker.adapter.ActionSpinnerAdapter;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.intent.IntentMapping;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.intent.UserMappableAction;
import com.quatavia.musicshaker.presets.PresetHelper;
import com.quatavia.musicshaker.settings.vo.Action;
import com.quatavia.musicshaker.util.Pooler;
import com.quatavia.musicshaker.util.SensorUtils;

/** 
 * This class allows users to change the accelerometer and proximity sensor settings.
 * 
 */
public class SensorsSettingsActivity extends Activity implements SensorEventListener {
	
	/** duration of the highlight following a sensor event (ms) */
	private final int ACTION_BTN_HIGHLIGHTED_TIME = 800;
	/** proximity. The duration of a long stay before pause (default when app is installed, ms) */
	public static final int PROXIMITY_LONG_STAY_DURATION_DEFAULT_VALUE = 1000;
	
	/** Default sensitivity for the X axis (when app is installed) */
	public static final int DEFAULT_X_SENSITIVITY = 2000;
	/** Default sensitivity for the Y axis (when app is installed) */
	public static final int DEFAULT_Y_SENSITIVITY = 2000; 
	/** Default sensitivity for the Z axis (when app is installed) */ 
	public static final int DEFAULT_Z_SENSITIVITY = 2000; 
	
	/** key used to store the X sensibility in the sharedPreferences */
	public static final String SENSITIVITY_X_PREF_KEY = "sensitivityValueX";
	/** key used to store the Y sensibility in the sharedPreferences */
	public static final String SENSITIVITY_Y_PREF_KEY = "sensitivityValueY";
	/** key used to store the Z sensibility in the sharedPreferences */
	public static final String SENSITIVITY_Z_PREF_KEY = "sensitivityValueZ";
	/** key used to store the duration used to trigger a proximity-based pause (ms) 
	 *  in the sharedPreferences   */
	public static final String PROXIMITY_LONG_STAY_DURATION_PREF_KEY = "proxLSDuration";

	/** key used to store the proximity enabler CheckBox's state */
	public static String PROXIMITY_ENABLED_VALUE_KEY = "proximityEnabled";
	/** key used to store the acceleromter enabler CheckBox's state */
	public static String ACCELEROMETER_ENABLED_VALUE_KEY = "accelerometerEnabled";
	
	/** Minimum time while one must wait before triggering again a new accelerometer-based 
	 * action. Measured in milliseconds*/
	public static int MIN_TIME_BETWEEN_SHAKE_EVENT = 1300;
	/** sensitivity corresponding to a full seekBar */ 
	public static float maxSensitivityValue = 3910f;
	
	/** Maximum long stay duration of the proximity sensor (ms) */
	private static int maxDuration = 5000;
	/** increase between two steps of the duration seekBar (ms) */
	private static int interval = 200;
	
	private final int DATA_X = SensorManager.DATA_X;
	private final int DATA_Y = SensorManager.DATA_Y;
	private final int DATA_Z = SensorManager.DATA_Z;
	
	SensorManager mSensorEventManager;
	Sensor mSensor;
	
	/** seekbar used to set the accelerometer's X sensibility */
	private ZguiSeekBar seekBarX;
	/** seekbar used to set the accelerometer's Y sensibility */
	private ZguiSeekBar seekBarY;
	/** seekbar used to set the accelerometer's Z sensibility */
	private ZguiSeekBar seekBarZ;
	/** seekbar used to set the proximity-based automatic pause's duration */
	private SeekBar	durationSB;
	
	/** layout holding the accelerometer's settings */
	private LinearLayout accParamsLayout;
	/** layout holding the proximity's settings */
	private LinearLayout proxParamsLayout;
	
	/** the spinner associated with the X axis in this Activity */
	private Spinner xActionSpinner; 
	/** the spinner associated with the Y axis in this Activity */
	private Spinner yActionSpinner; 
	/** the spinner associated with the Z axis in this Activity */
	private Spinner zActionSpinner; 
	
	/** the spinner associated with the long stay event */
	private Spinner lsActionSpinner; 
	/** the spinner associated with the short stay event */
	private Spinner ssActionSpinner; 
	
	private long waitUntil;
	
	/** used to display the current duration in s */
	private TextView durationDisplayTV;
	
	/** CheckBox used to enable/disable the accelerometer's behaviour */
	private CheckBox accEnablerCB;
	/** CheckBox used to enable/disable the proximity sensor's behaviour */
	private CheckBox proxEnablerCB;

	/** Button used to reset this Activity's settings */
	private Button resetSettingsBtn;
	
	/** used to hold proximity timers */
	private Handler lsHandler;
	/** used by lsHandler */
	private Runnable longStayRunnable;
	/** whether a long stay has been detected on the proximity sensor */
	private boolean pausedByProximity = false;
	/** whether a NEAR value has already been received from the proximity sensor */
	private boolean proximityInitialized = false;
	
	/** (dynamic) value of the accelerometer's X axis */
	private int current_x;
	/** (dynamic) value of the accelerometer's Y axis */
	private int current_y;
	/** (dynamic) value of the accelerometer's Z axis */
	private int current_z;
	private Pooler xValuePooler;
	private Pooler yValuePooler;
	private Pooler zValuePooler;
	
	private SharedPreferences.Editor	prefsEditor;
	private SharedPreferences	prefs;

	/** the duration displayed in "durationDisplayTV" (ms) */
	private int		currentDurationValue;
	/** current progress of "seekBarX" */
	private int		currentSeekBarXValue;
	/** current progress of "seekBarY" */
	private int		currentSeekBarYValue;
	/** current progress of "seekBarZ" */
	private int		currentSeekBarZValue; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_settings);
		setTitle(R.string.sensor_settings_activity_title);
		initVars();
		ActionSpinnerAdapter dataAdapter = new ActionSpinnerAdapter(this, 
						R.layout.action_spinner_item,
						UserMappableAction.getMappableActions());
        // All five spinners share one adapter, so their positions index the same list used by
        // UserMappableAction.getActionPosition.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        this.xActionSpinner.setAdapter(dataAdapter);
        this.yActionSpinner.setAdapter(dataAdapter);
        this.zActionSpinner.setAdapter(dataAdapter);
        this.lsActionSpinner.setAdapter(dataAdapter);
        this.ssActionSpinner.setAdapter(dataAdapter);
		addListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeSensors();
		refreshDisplayedValues();
	}   
	
	@Override
	protected void onPause() {
		super.onPause();
		// Each bar is saved at the value it shows, so saving then reloading keeps it where it was.
		int xValue = seekBarValueToSensitivity(currentSeekBarXValue);
		int yValue = seekBarValueToSensitivity(currentSeekBarYValue);
		int zValue = seekBarValueToSensitivity(currentSeekBarZValue);
		prefsEditor.putInt(SENSITIVITY_X_PREF_KEY, xValue);
		prefsEditor.putInt(SENSITIVITY_Y_PREF_KEY, yValue);
		prefsEditor.putInt(SENSITIVITY_Z_PREF_KEY, zValue);
		prefsEditor.putBoolean(ACCELEROMETER_ENABLED_VALUE_KEY, accEnablerCB.isChecked());
		prefsEditor.putBoolean(PROXIMITY_ENABLED_VALUE_KEY, proxEnablerCB.isChecked());
		int currentDuration = seekBarValueToDuration(durationSB.getProgress());
		prefsEditor.putInt(PROXIMITY_LONG_STAY_DURATION_PREF_KEY, currentDuration);
		
		// Everything shown on screen is saved before the sensors are released, and the preset
		// broadcast comes after commit, so preset 99 is rebuilt from the new values.
		prefsEditor.commit();
		// Unregisters both the accelerometer and the proximity listener; activeSensors registers
		// them again in onResume.
		mSensorEventManager.unregisterListener(this); // desactive sensors
		
		// Preset 99 is read as the custom preset; it is invalidated and reloaded so the cached
		// copy picks up the settings just saved.
		PresetHelper.invalidCustomPreset();
		Intent loadCustomPreset = MyIntents.LOAD_PRESET;
		// This puts an extra on the shared MyIntents.LOAD_PRESET object itself, so the extra stays
		// on that object after this call.
		loadCustomPreset.putExtra("presetID", 99);
		sendBroadcast(loadCustomPreset);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
					&& event.values.length == 3) {
			// accelerometer event! :-D
			int secondarySeekBarXValue;
			int secondarySeekBarYValue;
			int secondarySeekBarZValue;
			
			// values are stored as ints and multiplied by 100
			current_x = Math.round(event.values[DATA_X]*100);
			current_y = Math.round(event.values[DATA_Y]*100);
			current_z = Math.round(event.values[DATA_Z]*100);
			xValuePooler.queue(current_x);
			yValuePooler.queue(current_y);
			zValuePooler.queue(current_z);
			// The amplitude over the pooled window is compared with the thresholds, not a single
			// reading, so one noisy sample alone does not flash a spinner.
			int forceX = xValuePooler.getAmplitude();
			int forceY = yValuePooler.getAmplitude();
			int forceZ = zValuePooler.getAmplitude();
			secondarySeekBarXValue = sensitivityToSeekBarValue(Math.round(forceX));
			secondarySeekBarYValue = sensitivityToSeekBarValue(Math.round(forceY));
			secondarySeekBarZValue = sensitivityToSeekBarValue(Math.round(forceZ));
			Runnable resetSpinnerBgHandler = new Runnable() {
				public void run() {
					xActionSpinner.setPressed(false);
					yActionSpinner.setPressed(false);
					zActionSpinner.setPressed(false);
				}
			};
			// A bar left at 99 means that axis is off and never flashes. Otherwise the axis fires
			// when the pooled amplitude, on the bar's scale, passes the user's threshold and the
			// shared cool-down has run out.
			if(currentSeekBarXValue < 99 && secondarySeekBarXValue > seekBarX.getProgress()
					&& System.currentTimeMillis() > waitUntil) {
				seekBarX.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				xActionSpinner.setPressed(true);
				// A new Handler and Runnable are made for every event, so removeCallbacks only
				// acts on that fresh Handler; the reset of the pressed state runs
				// ACTION_BTN_HIGHLIGHTED_TIME ms after each trigger.
				Handler mHandler = new Handler();
				mHandler.removeCallbacks(resetSpinnerBgHandler);
				mHandler.postDelayed(resetSpinnerBgHandler, ACTION_BTN_HIGHLIGHTED_TIME);
				// One waitUntil serves all three axes, so a trigger on any axis holds off the
				// other axes for MIN_TIME_BETWEEN_SHAKE_EVENT ms too.
				waitUntil = System.currentTimeMillis() + MIN_TIME_BETWEEN_SHAKE_EVENT;
			}
			if(currentSeekBarYValue < 99 && secondarySeekBarYValue > seekBarY.getProgress()
					&& System.currentTimeMillis() > waitUntil) {
				seekBarY.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				yActionSpinner.setPressed(true);
				Handler mHandler = new Handler();
				mHandler.removeCallbacks(resetSpinnerBgHandler);
				mHandler.postDelayed(resetSpinnerBgHandler, ACTION_BTN_HIGHLIGHTED_TIME);
				waitUntil = System.currentTimeMillis() + MIN_TIME_BETWEEN_SHAKE_EVENT;
			}
			if(currentSeekBarZValue < 99 && secondarySeekBarZValue > seekBarZ.getProgress()
					&& System.currentTimeMillis() > waitUntil) {
				seekBarZ.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				zActionSpinner.setPressed(true);
				Handler mHandler = new Handler();
				mHandler.removeCallbacks(resetSpinnerBgHandler);
				mHandler.postDelayed(resetSpinnerBgHandler, ACTION_BTN_HIGHLIGHTED_TIME);
				waitUntil = System.currentTimeMillis() + MIN_TIME_BETWEEN_SHAKE_EVENT;
			}
			
			// The secondary progress shows the live shake force behind the threshold the user set
			// as primary progress.
			seekBarX.setSecondaryProgress(secondarySeekBarXValue);
			seekBarY.setSecondaryProgress(secondarySeekBarYValue);
			seekBarZ.setSecondaryProgress(secondarySeekBarZValue);
		} else if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// proximity event! ^-^
			if(event.values[0] == 0) {
				// value is 0 (NEAR) user is covering the phone
				proximityInitialized = true;
				lsHandler.removeCallbacks(longStayRunnable);
				// Each NEAR reading restarts the long stay timer, so the long stay fires only
				// after currentDurationValue ms of continuous covering.
				lsHandler.postDelayed(longStayRunnable, currentDurationValue);
			} else if(proximityInitialized) {
				// value is max (FAR) user has presumably stopped 
				// covering the phone
				if(!pausedByProximity) {
					// user is finishing a short-stay
					lsHandler.removeCallbacks(longStayRunnable);
					// so we notify him/her about the success.
					ssActionSpinner.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
					ssActionSpinner.setPressed(true);
					Runnable resetSSSpinnerBgHandler = new Runnable() {
						public void run() {
							lsActionSpinner.setPressed(false);
							ssActionSpinner.setPressed(false);
						}
					};
					Handler mHandler = new Handler();
					mHandler.removeCallbacks(resetSSSpinnerBgHandler);
					mHandler.postDelayed(resetSSSpinnerBgHandler, ACTION_BTN_HIGHLIGHTED_TIME);
				}
				pausedByProximity = false;
			}
		}
	}

	private void addListeners() {
		seekBarX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentSeekBarXValue = progress;
			}
		});
		seekBarY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentSeekBarYValue = progress;
			}
		});
		seekBarZ.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentSeekBarZValue = progress;
			}
		});
		
		xActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if(tag != null) {
					// The spinner rows carry the action id as a tag; rows without a tag are not
					// saved. Event ids 10, 11 and 12 are the X, Y and Z shakes, and they match the
					// keys cleared in resetSettings.
					IntentMapping.setIntentForEvent(prefs, 10, new Integer(tag.toString()));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		yActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if(tag != null) {
					IntentMapping.setIntentForEvent(prefs, 11, new Integer(tag.toString()));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		zActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if(tag != null) {
					IntentMapping.setIntentForEvent(prefs, 12, new Integer(tag.toString()));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		durationSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int sbValue, boolean fromUser) {
				currentDurationValue = seekBarValueToDuration(sbValue);
				updateDurationDisplayTV();
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
		});
		lsActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if(tag != null) {
					// Event 21 is the long stay and event 20 the short stay, matching the
					// "event_21" and "event_20" keys.
					IntentMapping.setIntentForEvent(prefs, 21, new Integer(tag.toString()));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		ssActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if(tag != null) {
					IntentMapping.setIntentForEvent(prefs, 20, new Integer(tag.toString()));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		accEnablerCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean(ACCELEROMETER_ENABLED_VALUE_KEY, isChecked);
				prefsEditor.commit();
				if(isChecked) {
					accParamsLayout.setVisibility(View.VISIBLE);
				} else {
					accParamsLayout.setVisibility(View.GONE);
				}
		    }
		});
		proxEnablerCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean(PROXIMITY_ENABLED_VALUE_KEY, isChecked);
				prefsEditor.commit();
				if(isChecked) {
					proxParamsLayout.setVisibility(View.VISIBLE);
				} else {
					proxParamsLayout.setVisibility(View.GONE);
				}
		    }
		});
		resetSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SensorsSettingsActivity.this);
				builder.setTitle(R.string.warning_title)
				.setMessage(R.string.reset_settings_confirmation)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						resetSettings();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void resetSettings() {
		prefsEditor.remove(ACCELEROMETER_ENABLED_VALUE_KEY);
		prefsEditor.remove(PROXIMITY_ENABLED_VALUE_KEY);
		prefsEditor.remove(PROXIMITY_LONG_STAY_DURATION_PREF_KEY);
		prefsEditor.remove(SENSITIVITY_X_PREF_KEY);
		prefsEditor.remove(SENSITIVITY_Y_PREF_KEY);
		prefsEditor.remove(SENSITIVITY_Z_PREF_KEY);
		
		// The mapping keys for each event are "event_" followed by the event id used with
		// IntentMapping, so these must match the ids in addListeners.
		prefsEditor.remove("event_21");
		prefsEditor.remove("event_20");
		
		prefsEditor.remove("event_10");
		prefsEditor.remove("event_11");
		prefsEditor.remove("event_12");
		prefsEditor.commit();
		
		PresetHelper.invalidCustomPreset();
		
		// Reloads the defaults into the widgets; the next onPause then writes those defaults back
		// as explicit values.
		refreshDisplayedValues();
	}

	private void initVars() {
		mSensorEventManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		prefs = getSharedPreferences(GlobalSettingsActivity.PREFS_NAME, 0);
		prefsEditor = prefs.edit();
		accEnablerCB =(CheckBox)findViewById(R.id.accEnablerCB);
		this.accParamsLayout = (LinearLayout)findViewById(R.id.accelerometerSettingsLayout);
		seekBarX = (ZguiSeekBar)findViewById(R.id.seekBarX);
		seekBarY = (ZguiSeekBar)findViewById(R.id.seekBarY);
		seekBarZ = (ZguiSeekBar)findViewById(R.id.seekBarZ);
		xActionSpinner = (Spinner)findViewById(R.id.shakeXactionSpinner);
		yActionSpinner = (Spinner)findViewById(R.id.shakeYactionSpinner);
		zActionSpinner = (Spinner)findViewById(R.id.shakeZactionSpinner);
		this.resetSettingsBtn = (Button)findViewById(R.id.resetSettingsBtn);
		proxEnablerCB = (CheckBox)findViewById(R.id.proxEnablerCB);
		this.proxParamsLayout = (LinearLayout)findViewById(R.id.proximitySettingsLayout);
		durationSB = (SeekBar)findViewById(R.id.ProximityLSDurationSB);
		durationDisplayTV = (TextView)findViewById(R.id.durationDispTV);
		// Progress runs 0..24, and seekBarValueToDuration adds one interval, so durations run
		// 200..5000 ms in 200 ms steps.
		durationSB.setMax(maxDuration / interval - 1);
		lsActionSpinner = (Spinner)findViewById(R.id.proximityLSActionSpinner);
		ssActionSpinner = (Spinner)findViewById(R.id.proximitySSActionSpinner);
		lsHandler = new Handler();
		longStayRunnable = new Runnable() {
			public void run() {
				// The flag marks that this cover was a long stay, so the matching FAR reading does
				// not also count as a short stay.
				pausedByProximity = true;
				lsActionSpinner.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				lsActionSpinner.setPressed(true);
				Handler mHandler = new Handler();
				mHandler.removeCallbacks(resetLSSpinnerBgHandler);
				mHandler.postDelayed(resetLSSpinnerBgHandler, ACTION_BTN_HIGHLIGHTED_TIME);
	        }
			Runnable resetLSSpinnerBgHandler = new Runnable() {
				public void run() {
					lsActionSpinner.setPressed(false);
				}
			};
		};
	}
	
	private void refreshDisplayedValues() {
		this.seekBarX.setVisualyDisabledWhenMax(true);
		this.seekBarY.setVisualyDisabledWhenMax(true);
		this.seekBarZ.setVisualyDisabledWhenMax(true);
		String disabledText = this.getResources().getString(R.string.sb_disabled);
		this.seekBarX.setDisabledText(disabledText);
		this.seekBarY.setDisabledText(disabledText);
		this.seekBarZ.setDisabledText(disabledText);

		// set the acc seekbars values
		int xValue = sensitivityToSeekBarValue(prefs.getInt(SENSITIVITY_X_PREF_KEY, DEFAULT_X_SENSITIVITY));
		int yValue = sensitivityToSeekBarValue(prefs.getInt(SENSITIVITY_Y_PREF_KEY, DEFAULT_Y_SENSITIVITY));
		int zValue = sensitivityToSeekBarValue(prefs.getInt(SENSITIVITY_Z_PREF_KEY, DEFAULT_Z_SENSITIVITY));
		this.seekBarX.setProgress(xValue);
		this.seekBarY.setProgress(yValue);
		this.seekBarZ.setProgress(zValue);
		this.currentSeekBarXValue = xValue;
		this.currentSeekBarYValue = yValue;
		this.currentSeekBarZValue = zValue;
		
		// The pools are rebuilt from the custom preset's pool size, so a changed size takes effect
		// and old samples are dropped.
		this.xValuePooler = new Pooler(PresetHelper.getPresetByID(99, this).getAccPoolSize());
		this.yValuePooler = new Pooler(PresetHelper.getPresetByID(99, this).getAccPoolSize());
		this.zValuePooler = new Pooler(PresetHelper.getPresetByID(99, this).getAccPoolSize());
		
		// set the accelerometer's actions
		Action xAction = IntentMapping.getActionForEvent(this, 10, 99);
		xActionSpinner.setSelection(UserMappableAction.getActionPosition(xAction.id));
		Action yAction = IntentMapping.getActionForEvent(this, 11, 99);
		yActionSpinner.setSelection(UserMappableAction.getActionPosition(yAction.id));
		Action zAction = IntentMapping.getActionForEvent(this, 12, 99);
		zActionSpinner.setSelection(UserMappableAction.getActionPosition(zAction.id));
		
		// set the duration StayDuration seekbar's values
		this.currentDurationValue = prefs.getInt(PROXIMITY_LONG_STAY_DURATION_PREF_KEY, PROXIMITY_LONG_STAY_DURATION_DEFAULT_VALUE);
		int barProgress = durationToSeekBarValue(this.currentDurationValue);
		durationSB.setProgress(barProgress);
		updateDurationDisplayTV();
		// set the proximity's actions
		Action lsAction = IntentMapping.getActionForEvent(this, 21, 99);
		lsActionSpinner.setSelection(UserMappableAction.getActionPosition(lsAction.id));
		Action ssAction = IntentMapping.getActionForEvent(this, 20, 99);
		ssActionSpinner.setSelection(UserMappableAction.getActionPosition(ssAction.id));
		
		// Sensor availability is detected once and stored under "accelerometer available", and
		// this check is skipped afterwards.
		if(!prefs.contains("accelerometer available")) {
			SensorUtils.updateSensorAvailability(prefsEditor, (SensorManager)getSystemService(SENSOR_SERVICE));
		}

		// Both features default to off when no value is stored, for example right after a reset.
		accEnablerCB.setChecked(prefs.getBoolean(ACCELEROMETER_ENABLED_VALUE_KEY, false));
		proxEnablerCB.setChecked(prefs.getBoolean(PROXIMITY_ENABLED_VALUE_KEY, false));
		
		if(proxEnablerCB.isChecked()) {
			proxParamsLayout.setVisibility(View.VISIBLE);
		} else {
			proxParamsLayout.setVisibility(View.GONE);
		}
		if(accEnablerCB.isChecked()) {
			accParamsLayout.setVisibility(View.VISIBLE);
		} else {
			accParamsLayout.setVisibility(View.GONE);
		}		
		
		prefs.getBoolean("accelerometer available", false);
		prefs.getBoolean("proximity available", false);
	}
	
	private void updateDurationDisplayTV() {
		durationDisplayTV.setText(" ("+currentDurationValue/1000.0+"s) :");
	}
		
	private void activeSensors() {
		this.xValuePooler = new Pooler(PresetHelper.getPresetByID(99, this).getAccPoolSize());
		this.yValuePooler = new Pooler(PresetHelper.getPresetByID(99, this).getAccPoolSize());
		this.zValuePooler = new Pooler(PresetHelper.getPresetByID(99, this).getAccPoolSize());
		mSensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer rate comes from the custom preset; the proximity sensor always uses
		// SENSOR_DELAY_NORMAL.
		mSensorEventManager.registerListener(this, mSensor, PresetHelper.getPresetByID(99, this).getAccRate());
		mSensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorEventManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Computes an estimate of a seekBar value, given its related sensitivity
	 * @param sensitivity the sensitivity value
	 * @return the int seekBarValue associated with this sensitivity
	 */
	public static int sensitivityToSeekBarValue(int sensitivity) {
		int result;
		// Stored sensitivities at or above the sentinel 9999 pin the bar to 99, which the X/Y/Z
		// bars treat as the disabled position.
		if(sensitivity >= 9999) {
			result = 99;
		} else {
			// Inverse of the linear scale, rounded to the nearest step; the default 2000 gives 100
			// * 2000 / 3910 = 51.15, so 51.
			float res = 100*((float)sensitivity/(float)maxSensitivityValue);
			result = Math.round(res);
		}
		return result;
	}
	/**
	 * Given a seekBarValue, computes its equivalent sensitivity
	 * @param seekBarValue
	 * @return the sensitivity value
	 */
	public static int seekBarValueToSensitivity(int seekBarValue) {
		int result;
		// Any seek bar value of 99 or more maps to the sentinel 9999 rather than to the scale;
		// sensitivityToSeekBarValue maps 9999 and above back to 99, so a full bar survives a save
		// and reload.
		if(seekBarValue >= 99) { // dirty but working hack
			result = 9999;
		} else {
			// Linear scale where 100 steps span maxSensitivityValue, e.g. 50 gives 3910 * 50 / 100
			// = 1955.
			float res = maxSensitivityValue*seekBarValue/100.0f;
			result = Math.round(res);
		}
		return result;
	}

	/**
	 * Computes an estimate of a seekBar value, given its related duration (proximity-sensor-used-based, ms)
	 * @param duration a time in ms
	 * @return the int seekBarValue associated with this duration
	 */
	public static int durationToSeekBarValue(float duration) {
		// Inverse of seekBarValueToDuration: 1000 ms gives 1000 / 200 - 1 = 4. Durations below one
		// interval give a negative progress.
		float res = (duration/(float)interval) - 1;
		return Math.round(res);
	}
	/**
	 * Given a seekBarValue, computes its equivalent duration (in ms, see this above)
	 * @param seekBarValue
	 * @return a millisecond-measured duration value
	 */
	public static int seekBarValueToDuration(int seekBarValue) {
		// Progress 0 maps to one interval (200 ms), not 0, so the long stay delay is never zero;
		// progress 24, the maximum, gives 5000 ms.
		int res = (seekBarValue*interval)+interval;
		return res;
	}

	
}
