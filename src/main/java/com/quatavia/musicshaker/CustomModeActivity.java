/*
 * Settings screen for the custom sensor mode: it shows the saved accelerometer sensitivities,
 * proximity timings, enable flags and event-to-action choices, and writes changes back to the
 * default shared preferences. onCreate looks up the widgets and attaches one adapter and all
 * listeners. Each onResume switches both sensors on in the custom mode, reloads it in
 * SensorService, fills the widgets from preferences and binds to the service, whose
 * SensorDataHelper then drives the three axis bars instead of broadcasting intents. onPause turns
 * broadcasting back on, unbinds, saves the bar and checkbox values, and 200 ms later resets and
 * reloads the custom mode from what was saved. Spinner choices and checkbox toggles are handed on
 * as soon as they change, while sensitivities and proximity timings are saved only in onPause.
 */
package com.quatavia.musicshaker;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatavia.musicshaker.adapter.ActionSpinnerAdapter;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorDataHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.intent.IntentMapping;
import com.quatavia.musicshaker.intent.UserMappableAction;
import com.quatavia.musicshaker.service.SensorService;
import com.quatavia.musicshaker.vo.Action;
import com.quatavia.musicshaker.vo.SensorMode;

/**
 * The activity is its own ServiceConnection, so the same object is passed to bindService in
 * onResume and to unbindService in onPause.
 */
public class CustomModeActivity extends MyActivity implements ServiceConnection
{

	/**
	 * Player singleton taken in onCreate; refreshDisplayedValues passes it to
	 * IntentMapping.getActionForEvent to read each event's current action, so it is set before the
	 * first onResume needs it.
	 */
	private SensorMusicPlayer smp;

	public static final int MIN_TIME_BETWEEN_SHAKE_EVENT = 1300;

	public static final int ACC_DEFAULT_SENSITIVITY = 2000;

	public static final int PROXIMITY_LONG_STAY_DURATION_DEFAULT_VALUE = 1000;

	private final int ACTION_BTN_HIGHLIGHTED_TIME = 800;

	Sensor mSensor;

	private ZguiSeekBar seekBarX, seekBarY, seekBarZ;

	/**
	 * Proximity timings as converted from the 0..100 seek bars by SensorModeHelper; onPause saves
	 * these fields, not the bar positions.
	 */
	private int currentLongStayDurationValue;
	private int currentDoubleWaveSpeedValue;

	private Spinner xActionSpinner, yActionSpinner, zActionSpinner;
	private Spinner longStayActionSpinner, simpleWaveActionSpinner,
			doubleWaveActionSpinner;

	private TextView longStayDurationDisplayTV, doubleWaveSpeedDisplayTV;
	private Button resetSettingsBtn;
	private SeekBar longStayDurationSB, doubleWaveSpeedSB;
	private LinearLayout accParamsLayout, proxParamsLayout;

	private CheckBox accEnablerCB, proxEnablerCB;

	/**
	 * Set in onServiceConnected and cleared only in onServiceDisconnected; null before the first
	 * connection, which onPause checks before using the helper.
	 */
	private SensorService sensorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		smp = SensorMusicPlayer.getInstance();

		setContentView(R.layout.custom_sensor_mode_settings);

		setTitle(R.string.sensor_settings_activity_title);

		// initVars runs first because the adapter and listener setup below use the spinners, bars
		// and checkboxes it looks up.
		initVars();

		// configure and bind action spinners to a new adapter
		ActionSpinnerAdapter spinnerAdapter = new ActionSpinnerAdapter(this,
				R.layout.action_spinner_item,
				UserMappableAction.getMappableActions());
		// One adapter serves all six spinners, so each lists the same mappable actions in the same
		// order, and a position from UserMappableAction.getActionPosition means the same action in
		// any of them.
		xActionSpinner.setAdapter(spinnerAdapter);
		yActionSpinner.setAdapter(spinnerAdapter);
		zActionSpinner.setAdapter(spinnerAdapter);
		longStayActionSpinner.setAdapter(spinnerAdapter);
		simpleWaveActionSpinner.setAdapter(spinnerAdapter);
		doubleWaveActionSpinner.setAdapter(spinnerAdapter);

		// Listeners are attached here, before onResume fills the widgets, so the setProgress and
		// setChecked calls in refreshDisplayedValues also reach them.
		addListeners();
	}

	/*
	 * called each time the activity is shown again
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The custom mode gets both sensors switched on while this screen is visible, and the sensor
		// service loads the mode again to listen so. onPause sets it back with resetPreset once
		// the settings are saved, and loads it again.
		SensorModeHelper smh = SensorModeHelper.getInstance(this);
		SensorMode mode = smh.getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		mode.setAccEnabled(true);
		mode.setProxEnabled(true);
		// the bars show the live force of each axis that their saved sensitivity leaves on
		mode.setxSensitivity(PrefsHelper.getCustomXSensitivity(this));
		mode.setySensitivity(PrefsHelper.getCustomYSensitivity(this));
		mode.setzSensitivity(PrefsHelper.getCustomZSensitivity(this));
		// The changes made to mode above reach the running service only through this reload.
		SensorService.reloadSensorMode(this);

		// Widgets are filled before binding, so the bars already show the saved sensitivities
		// before the service is hooked up to them.
		refreshDisplayedValues();

		// invoke service connection, will disable intent broadcasting from
		// service as well:
		Intent intent = new Intent(this, SensorService.class);
		// The binding is made on every resume and released in onPause. The seek bars receive
		// sensor data once onServiceConnected fires, not straight away.
		bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	/*
	 * save settings to preferences, then reset the custom mode
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// gestures drive the player again once this screen is left
		if (sensorService != null) {
			// Done before unbindService while the reference is still usable; removing the bars
			// stops the helper from writing to views of a screen that is no longer shown.
			sensorService.getSensorDataHelper().setIntentBroadcastEnabled(true);
			sensorService.getSensorDataHelper().removeAllSeekbars();
		}
		// the screen no longer holds the sensor service while it is left
		unbindService(this);

		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Values are read from the widgets, not from preferences, so what the user left on screen
		// is what is saved; apply updates the in-memory preferences at once and writes to disk in
		// the background.
		Editor prefsEditor = sharedPrefs.edit();
		PrefsHelper.setCustomXSensitivity(prefsEditor,
				seekBarX.getParsedProgress());
		PrefsHelper.setCustomYSensitivity(prefsEditor,
				seekBarY.getParsedProgress());
		PrefsHelper.setCustomZSensitivity(prefsEditor,
				seekBarZ.getParsedProgress());

		PrefsHelper.setCustomAccEnabled(prefsEditor, accEnablerCB.isChecked());

		PrefsHelper.setCustomProxEnabled(prefsEditor, proxEnablerCB.isChecked());
		// These come from the fields the proximity bar listeners keep, already converted from
		// ratio to timing.
		PrefsHelper
				.setCustomProxLongStay(prefsEditor, currentLongStayDurationValue);
		PrefsHelper.setCustomProxDoubleWaveSpeed(prefsEditor,
				currentDoubleWaveSpeedValue);
		prefsEditor.apply();

		final Handler handler = new Handler();
		// The reset of the custom mode runs 200 ms after the preferences above were applied, so it never
		// runs before this method has queued the new custom values.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The Handler was made on the main thread in onPause, so this runs there too,
				// after the activity has paused; it uses CustomModeActivity.this as the context.
				SensorModeHelper.getInstance(CustomModeActivity.this)
						.resetPreset(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
				SensorService.reloadSensorMode(CustomModeActivity.this);
			}
		}, 200);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	// the sensor service has started up: hook its sensor data helper
	// up to the seekbars.
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Only the SensorService binding is handled; a connection for any other component name is
		// ignored.
		if (name.getClassName().equals(SensorService.class.getName())) {
			// The binder is cast to the service's LocalBinder, whose getService gives the running
			// service instance.
			SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
			sensorService = binder.getService();
			// use gui-based methods (disable originals):
			SensorDataHelper sensorDataHelper = sensorService
					.getSensorDataHelper();
			// With broadcasting off, sensor events move the three bars instead of sending the
			// mode's intents while this screen is open.
			sensorDataHelper.setIntentBroadcastEnabled(false);
			sensorDataHelper.setAccXSeekbar(seekBarX);
			sensorDataHelper.setAccYSeekbar(seekBarY);
			sensorDataHelper.setAccZSeekbar(seekBarZ);
		}
	}

	// the service has been stopped
	public void onServiceDisconnected(ComponentName name) {
		if (name.getClassName().equals(SensorService.class.getName())) {
			// Android calls this only when the service's connection is lost, not after
			// unbindService, so a normal pause leaves the reference set.
			sensorService = null;
		}
	}

	private void addListeners() {
		// ACC SENSOR:

		seekBarX.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		seekBarY.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		seekBarZ.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		// ACC SENSOR EVENTS ACTIONS:
		xActionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// view is null when the spinner has no selected view; the tag holds the action id
				// as text, and a tag that is not a number makes Integer.valueOf throw
				// NumberFormatException.
				if (view != null) {
					Object id2 = view.getTag();
					if (id2 != null) {
						// A fresh editor is made for each selection and handed over uncommitted,
						// so saving the choice is left to setCustomModeActionForEvent.
						IntentMapping.setCustomModeActionForEvent(
								PreferenceManager
										.getDefaultSharedPreferences(CustomModeActivity.this)
										.edit(),
								IntentMapping.SHAKE_TRESHOLD_X_REACHED,
								Integer.valueOf(id2.toString()));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		yActionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (view != null) {
					Object id2 = view.getTag();
					if (id2 != null) {
						// Same handling as the X spinner, for the Y axis threshold event.
						IntentMapping.setCustomModeActionForEvent(
								PreferenceManager
										.getDefaultSharedPreferences(CustomModeActivity.this)
										.edit(),
								IntentMapping.SHAKE_TRESHOLD_Y_REACHED,
								Integer.valueOf(id2.toString()));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		zActionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (view != null) {
					Object id2 = view.getTag();
					if (id2 != null) {
						// Same handling as the X spinner, for the Z axis threshold event.
						IntentMapping.setCustomModeActionForEvent(
								PreferenceManager
										.getDefaultSharedPreferences(CustomModeActivity.this)
										.edit(),
								IntentMapping.SHAKE_TRESHOLD_Z_REACHED,
								Integer.valueOf(id2.toString()));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// PROXIMITY SENSOR:

		// duration seekbar updates textview:

		longStayDurationSB.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int sbValue,
					boolean fromUser) {
				// The 0..100 bar position is converted to a duration; this also runs for
				// programmatic setProgress calls, so refreshDisplayedValues overwrites the field
				// whenever it moves the bar.
				currentLongStayDurationValue = SensorModeHelper
						.fromRatioToLongStayDuration(sbValue);

				updateDurationDisplayTV();
			}
		});

		doubleWaveSpeedSB
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int sbValue,
							boolean fromUser) {
						// Same conversion as the long stay bar, using the double wave speed
						// mapping.
						currentDoubleWaveSpeedValue = SensorModeHelper
								.fromRatioToDoubleWaveSpeed(sbValue);

						updateDoubleWaveSpeedDisplayTV();
					}
				});

		longStayActionSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (view != null) {
							Object id2 = view.getTag();
							if (id2 != null) {
								// Stores the chosen action for a long stay over the proximity
								// sensor, the same way as the shake spinners.
								IntentMapping.setCustomModeActionForEvent(
										PreferenceManager
												.getDefaultSharedPreferences(CustomModeActivity.this)
												.edit(),
										IntentMapping.PROXIMITY_LONG_STAY,
										Integer.valueOf(id2.toString()));
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		simpleWaveActionSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (view != null) {
							Object id2 = view.getTag();
							if (id2 != null) {
								// Stores the chosen action for a single wave over the proximity
								// sensor.
								IntentMapping
										.setCustomModeActionForEvent(
												PreferenceManager
														.getDefaultSharedPreferences(CustomModeActivity.this)
														.edit(),
												IntentMapping.PROXIMITY_WAVE_OVER_SIMPLE,
												Integer.valueOf(id2.toString()));
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		doubleWaveActionSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (view != null) {
							Object id2 = view.getTag();
							if (id2 != null) {
								// Stores the chosen action for a double wave over the proximity
								// sensor.
								IntentMapping.setCustomModeActionForEvent(
										PreferenceManager
												.getDefaultSharedPreferences(CustomModeActivity.this)
												.edit(),
										IntentMapping.PROXIMITY_WAVE_OVER_DOUBLE,
										Integer.valueOf(id2.toString()));
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		accEnablerCB.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				final Editor prefsEditor = PreferenceManager
						.getDefaultSharedPreferences(CustomModeActivity.this)
						.edit();
				// The flag is saved at once and the parameter block is shown or hidden to match;
				// onPause saves the flag again from the checkbox.
				PrefsHelper.setCustomAccEnabled(prefsEditor, isChecked);
				prefsEditor.apply();

				if (isChecked) {
					accParamsLayout.setVisibility(View.VISIBLE);
				}
				else {
					accParamsLayout.setVisibility(View.GONE);
				}
			}
		});

		proxEnablerCB
				.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						final Editor prefsEditor = PreferenceManager
								.getDefaultSharedPreferences(
										CustomModeActivity.this).edit();
						// Same as the accelerometer checkbox, for the proximity flag and its
						// parameter block.
						PrefsHelper.setCustomProxEnabled(prefsEditor,
								isChecked);
						prefsEditor.apply();

						if (isChecked) {
							proxParamsLayout.setVisibility(View.VISIBLE);
						}
						else {
							proxParamsLayout.setVisibility(View.GONE);
						}
					}
				});

		resetSettingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						CustomModeActivity.this);
				// Not cancelable, so the dialog closes only through Yes, which resets, or No.
				builder.setTitle(R.string.title_warning)
						.setMessage(R.string.reset_settings_confirmation)
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										resetSettings();
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});

				final AlertDialog alert = builder.create();
				// If show throws, the stack trace is printed and no reset happens.
				try {
					alert.show();
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void resetSettings() {
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(CustomModeActivity.this);
		final Editor prefsEditor = sharedPrefs.edit();

		// PrefsHelper decides which keys return to their defaults; apply runs before resetPreset,
		// so the rebuild reads the reset values from the in-memory preferences.
		PrefsHelper.resetCustomModeValues(prefsEditor);
		prefsEditor.apply();
		// the mode is built again from the reset values, so the actions shown are the defaults
		SensorModeHelper.getInstance(this).resetPreset(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);

		// Widgets are refilled from the reset preferences; this also moves the bars and checkboxes
		// and so fires their listeners.
		refreshDisplayedValues();
	}

	private void initVars() {
		accEnablerCB = (CheckBox) findViewById(R.id.accEnablerCB);
		// The checkbox stays on screen but cannot be toggled when the device lacks the sensor; its
		// checked state still comes from preferences in refreshDisplayedValues.
		if (!PrefsHelper.isAccelerometerAvailable(this)) {
			accEnablerCB.setEnabled(false);
		}
		accParamsLayout = (LinearLayout) findViewById(R.id.accelerometerSettingsLayout);

		seekBarX = (ZguiSeekBar) findViewById(R.id.seekBarX);
		seekBarY = (ZguiSeekBar) findViewById(R.id.seekBarY);
		seekBarZ = (ZguiSeekBar) findViewById(R.id.seekBarZ);

		// Sensitivity bars run from 0 to 2500 in parsed units, above ACC_DEFAULT_SENSITIVITY of
		// 2000.
		int maxSensitivityValue = 2500;
		seekBarX.setParsedMaxValue(maxSensitivityValue);
		seekBarY.setParsedMaxValue(maxSensitivityValue);
		seekBarZ.setParsedMaxValue(maxSensitivityValue);

		xActionSpinner = (Spinner) findViewById(R.id.shakeXactionSpinner);
		yActionSpinner = (Spinner) findViewById(R.id.shakeYactionSpinner);
		zActionSpinner = (Spinner) findViewById(R.id.shakeZactionSpinner);

		resetSettingsBtn = (Button) findViewById(R.id.resetSettingsBtn);

		proxEnablerCB = (CheckBox) findViewById(R.id.proxEnablerCB);
		if (!PrefsHelper.isProxSensorAvailable(this)) {
			proxEnablerCB.setEnabled(false);
		}

		proxParamsLayout = (LinearLayout) findViewById(R.id.proximitySettingsLayout);

		longStayDurationSB = (SeekBar) findViewById(R.id.ProximityLSDurationSB);
		doubleWaveSpeedSB = (SeekBar) findViewById(R.id.ProximityDoubleWaveSpeedSB);

		// Proximity bars hold a 0..100 ratio, not a time; SensorModeHelper converts between the
		// two in both directions.
		longStayDurationSB.setMax(100);
		doubleWaveSpeedSB.setMax(100);

		longStayDurationDisplayTV = (TextView) findViewById(R.id.durationDispTV);
		doubleWaveSpeedDisplayTV = (TextView) findViewById(R.id.doubleWaveSpeedDispTV);

		longStayActionSpinner = (Spinner) findViewById(R.id.proximityLSActionSpinner);
		simpleWaveActionSpinner = (Spinner) findViewById(R.id.proximitySSActionSpinner);
		doubleWaveActionSpinner = (Spinner) findViewById(R.id.proximityDoubleWaveActionSpinner);
	}

	private void refreshDisplayedValues() {
		seekBarX.setVisualyDisabledWhenMax(true);
		seekBarY.setVisualyDisabledWhenMax(true);
		seekBarZ.setVisualyDisabledWhenMax(true);

		final int xValue = PrefsHelper.getCustomXSensitivity(this);
		final int yValue = PrefsHelper.getCustomYSensitivity(this);
		final int zValue = PrefsHelper.getCustomZSensitivity(this);

		// Saved sensitivities go straight onto the bars, in the same parsed units that onPause
		// reads back with getParsedProgress.
		seekBarX.setParsedProgress(xValue);
		seekBarY.setParsedProgress(yValue);
		seekBarZ.setParsedProgress(zValue);

		// Each event is the one its spinner listener writes.
		final Action xAction = IntentMapping.getActionForEvent(smp,
				IntentMapping.SHAKE_TRESHOLD_X_REACHED,
				SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		// Each spinner is set to the list position of the action id currently mapped for its event
		// in the custom mode.
		xActionSpinner.setSelection(UserMappableAction
				.getActionPosition(xAction.id));

		final Action yAction = IntentMapping.getActionForEvent(smp,
				IntentMapping.SHAKE_TRESHOLD_Y_REACHED,
				SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		yActionSpinner.setSelection(UserMappableAction
				.getActionPosition(yAction.id));

		final Action zAction = IntentMapping.getActionForEvent(smp,
				IntentMapping.SHAKE_TRESHOLD_Z_REACHED,
				SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		zActionSpinner.setSelection(UserMappableAction
				.getActionPosition(zAction.id));

		currentLongStayDurationValue = PrefsHelper.getCustomProxLongStay(this);

		final int barProgress1 = SensorModeHelper
				.fromLongStayDurationToRatio(currentLongStayDurationValue);
		// setProgress calls the bar's listener when the position changes, which recomputes the
		// field from the ratio, so the field ends up holding the round-tripped value.
		longStayDurationSB.setProgress(barProgress1);

		currentDoubleWaveSpeedValue = PrefsHelper
				.getCustomProxDoubleWaveSpeed(this);
		final int barProgress2 = SensorModeHelper
				.fromDoubleWaveSpeedToRatio(currentDoubleWaveSpeedValue);
		doubleWaveSpeedSB.setProgress(barProgress2);

		// Called explicitly because when a bar's position did not change, no listener ran and the
		// text would keep its old value.
		updateDurationDisplayTV();
		updateDoubleWaveSpeedDisplayTV();

		final Action lsAction = IntentMapping.getActionForEvent(smp,
				IntentMapping.PROXIMITY_LONG_STAY,
				SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		longStayActionSpinner.setSelection(UserMappableAction
				.getActionPosition(lsAction.id));

		final Action ssAction = IntentMapping.getActionForEvent(smp,
				IntentMapping.PROXIMITY_WAVE_OVER_SIMPLE,
				SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		simpleWaveActionSpinner.setSelection(UserMappableAction
				.getActionPosition(ssAction.id));

		final Action doubleWaveAction = IntentMapping.getActionForEvent(smp,
				IntentMapping.PROXIMITY_WAVE_OVER_DOUBLE,
				SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
		doubleWaveActionSpinner.setSelection(UserMappableAction
				.getActionPosition(doubleWaveAction.id));

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The accelerometer key serves as the marker for whether sensor detection has run before.
		if (!sharedPrefs.contains(PrefsHelper.ACCELEROMETER_AVAILABILITY_KEY)) {
			// first launch, do available sensors detection right now:
			PrefsHelper.updateSensorAvailability(PreferenceManager
					.getDefaultSharedPreferences(this).edit(),
					(SensorManager) getSystemService(Context.SENSOR_SERVICE));
		}
		// setChecked fires the checkbox listener when the state changes, which saves the flag and
		// sets visibility; the branches below set visibility anyway for the case where nothing
		// changed.
		accEnablerCB.setChecked(PrefsHelper.getCustomAccEnabled(this));
		proxEnablerCB.setChecked(PrefsHelper.getCustomProxEnabled(this));

		if (proxEnablerCB.isChecked()) {
			proxParamsLayout.setVisibility(View.VISIBLE);
		}
		else {
			proxParamsLayout.setVisibility(View.GONE);
		}

		if (accEnablerCB.isChecked()) {
			accParamsLayout.setVisibility(View.VISIBLE);
		}
		else {
			accParamsLayout.setVisibility(View.GONE);
		}

		PrefsHelper.isAccelerometerAvailable(this);
		PrefsHelper.isProxSensorAvailable(this);
	}

	/**
	 * Treats the value as milliseconds, for example 1234 / 10 gives 123 by integer division, round
	 * keeps 123, and 123 / 100f shows " (1.23s) :"; the default 1000 shows " (1.0s) :".
	 */
	private void updateDurationDisplayTV() {
		// display in seconds with two decimals:
		final float niceValue = Math
				.round(currentLongStayDurationValue / 10) / 100f;
		longStayDurationDisplayTV.setText(" (" + niceValue + "s) :");
	}

	/**
	 * Same formatting as the long stay text, for example a speed of 500 gives 50 / 100f and shows
	 * " (0.5s) :".
	 */
	private void updateDoubleWaveSpeedDisplayTV() {
		// display in seconds with two decimals:
		final float niceValue = Math
				.round(currentDoubleWaveSpeedValue / 10) / 100f;
		doubleWaveSpeedDisplayTV.setText(" (" + niceValue + "s) :");
	}

	private void activeSensors() {
		final Runnable deactivateActionbuttons = new Runnable() {
			public void run() {
				xActionSpinner.setPressed(false);
				yActionSpinner.setPressed(false);
				zActionSpinner.setPressed(false);
			}
		};

		SensorModeHelper smh = SensorModeHelper.getInstance(this);
		SensorMode mode = smh
				.getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
	}

}
