/*
 * Shows help for one sensor mode and, for some modes, a settings page inside the same dialog.
 * newInstance stores the mode in a static field that onCreateDialog reads, so the dialog uses
 * whichever mode was passed last before it is built; with no mode it returns an empty Dialog. The
 * mode id picks an extra button. For ids 1 and 3 it swaps the content for seek bars whose OK saves
 * preferences, resets the preset and reselects the mode. For id 2 it runs a calibration screen,
 * and for id 4 it opens another activity. Sensor broadcasting is switched off while a settings
 * page is open, and onDismiss switches it back on.
 */
package com.quatavia.musicshaker.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.dialog.MyDialog;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.intent.IntentBroadcastHelper;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.intent.UserMappableAction;
import com.quatavia.musicshaker.presets.SensorMode;
import com.quatavia.musicshaker.presets.SensorModeHelper;

public class SensorModeAlert extends DialogFragment {

	/**
	 * Shared by every instance and overwritten by each newInstance call; it is null after process
	 * recreation, which gives the empty dialog.
	 */
	private static SensorMode _mode;

	public static SensorModeAlert newInstance(SensorMode mode) {
		_mode = mode;

		SensorModeAlert f = new SensorModeAlert();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putInt("title", R.string.choose_an_action);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (_mode != null ) {
			final MyDialog dialog = new MyDialog(getActivity());
			final SensorMusicPlayer smp = (SensorMusicPlayer) getActivity().getApplication();
			dialog.setContentView(R.layout.sensor_mode_help);
			dialog.setTitle(_mode.getLabelID());
			// Touch-inside dismissal starts off for every mode; only mode id 0 turns it back on
			// below.
			dialog.setTouchInsideDismiss(false);
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(_mode.getHelpTextID());
			// The availability text keeps its layout default for an available mode and is set only
			// when the mode is not available.
			if (!_mode.isAvailable()) {
				final TextView availability = (TextView) dialog.findViewById(R.id.availabe);
				availability.setText(R.string.not_available);
			}
			ImageView image = (ImageView) dialog.findViewById(R.id.image);
			final Button optionalBtn = (Button) dialog.findViewById(R.id.optionalBtn);
	
			image.setImageResource(_mode.getDrawableID());
			// Ids not listed show only the help text and image, with the optional button left as
			// the layout defines it.
			switch (_mode.getId()) {
			case 0:
				dialog.setTouchInsideDismiss(true);
				break;
			case 1:
				optionalBtn.setText(R.string.settings);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Broadcasting stays off while the settings are edited; the OK button, or
						// onDismiss however the dialog closes, turns it back on.
						smp.getSensorDataHelper().setIntentBroadcastEnabled(false);
						
						final SharedPreferences prefs = smp.getPrefs();
						final SharedPreferences.Editor prefEditor = smp.getPrefEditor();
						// The help content is replaced within the same dialog, so this fragment's
						// onDismiss still runs when the settings page closes.
						dialog.setContentView(R.layout.sensor_mode_wave_over_settings);
						dialog.setTitle(R.string.waveover_label);

						final SeekBar doubleWaveSpeedSeekbar = (SeekBar) dialog.findViewById(R.id.doubleWaveSpeedSB);
						final SeekBar longStayDurationSeekbar = (SeekBar) dialog.findViewById(R.id.longStayDurationSB);
						final TextView doubleWaveSpeedTV = (TextView) dialog.findViewById(R.id.doubleWaveSpeedDispTV);
						final TextView longStayDurationTV = (TextView) dialog.findViewById(R.id.longStayDurationDispTV);

						int currentDoubleWaveSpeed = PrefsHelper.getWaveOverDoubleWaveSpeed(prefs);
						int currentDurationValue = PrefsHelper.getWaveOverLongStay(prefs);

						// add known listeners
						doubleWaveSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onStopTrackingTouch(SeekBar arg0) {}
							public void onStartTrackingTouch(SeekBar arg0) {}
							// Progress 0 to 100 is a ratio; the helper maps it to milliseconds,
							// and dividing by 1000. shows seconds, so a result of 1500 reads "
							// (1.5s) :".
							public void onProgressChanged(SeekBar arg0, int sbValue, boolean arg2) {
								doubleWaveSpeedTV.setText(" ("+SensorModeHelper.fromRatioToDoubleWaveSpeed(sbValue)/1000.+"s) :");
							}
						});
						longStayDurationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onStopTrackingTouch(SeekBar arg0) {}
							public void onStartTrackingTouch(SeekBar arg0) {}
							public void onProgressChanged(SeekBar arg0, int sbValue, boolean arg2) {
								longStayDurationTV.setText(" ("+SensorModeHelper.fromRatioToLongStayDuration(sbValue)/1000.+"s) :");
							}
						});

						// init
						doubleWaveSpeedSeekbar.setMax(100);
						longStayDurationSeekbar.setMax(100);
						doubleWaveSpeedSeekbar.setProgress(SensorModeHelper.fromDoubleWaveSpeedToRatio(currentDoubleWaveSpeed));
						longStayDurationSeekbar.setProgress(SensorModeHelper.fromLongStayDurationToRatio(currentDurationValue));
						// The stored milliseconds are cut to hundredths by integer division before
						// rounding: 1234 gives 1234/10 = 123, then 123/100 = 1.23, shown as "
						// (1.23s) :".
						float niceValue1 = Math.round(currentDoubleWaveSpeed/10) / (float) 100.;
						doubleWaveSpeedTV.setText(" ("+niceValue1+"s) :");
						float niceValue2 = Math.round(currentDurationValue/10) / (float) 100.;
						longStayDurationTV.setText(" ("+niceValue2+"s) :");

						// prepare button to save settings and apply changes
						final Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
						okBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The ratios are turned back into milliseconds and saved, and
								// commit runs before the preset for mode 1 is reset and the mode
								// is selected again.
								int newDoubleWaveSpeedValue = SensorModeHelper.fromRatioToDoubleWaveSpeed(doubleWaveSpeedSeekbar.getProgress());
								PrefsHelper.setWaveOverDoubleWaveSpeed(prefEditor, newDoubleWaveSpeedValue);
								int newlongStayDurationValue = SensorModeHelper.fromRatioToLongStayDuration(longStayDurationSeekbar.getProgress());
								PrefsHelper.setWaveOverLongStay(prefEditor, newlongStayDurationValue);
								prefEditor.commit();
								// Broadcasting is turned back on before the mode is selected
								// again; onDismiss repeats this when the dialog closes.
								smp.getPresetHelper().resetPreset(1);
								smp.getSensorDataHelper().setIntentBroadcastEnabled(true);
								MyIntents.selectSensorMode(smp, 1);
								dialog.dismiss();
							}
						});
					}
					});
				break;
			case 2:
				optionalBtn.setText(R.string.pocket_help_btn_label);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.setContentView(R.layout.sensor_mode_pocket_settings);
						dialog.setTitle(R.string.preset_pocket_sensitivity_title);
						Window window = dialog.getWindow();
						// After the content swap, the window is widened to the full screen width
						// and sized to its content's height.
						window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

						final Button startBtn = (Button) dialog.findViewById(R.id.okBtn);
						final Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
						final TextView textView = (TextView) dialog.findViewById(R.id.preset_pocket_settings_textview);

						// Broadcasting stays off during calibration; Cancel, or onDismiss however
						// the dialog closes, turns it back on.
						smp.getSensorDataHelper().setIntentBroadcastEnabled(false);

						// if music is playing, broadcast user action 2
						if (smp.getMpServiceState().isMusicPlaying()) {
							IntentBroadcastHelper.startIntentBroadcast(UserMappableAction.getActionById(2), getActivity(), "other");
						}

						textView.setText(R.string.preset_pocket_sensitivity_introduction);

						View.OnClickListener startProcessListener = new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								// Starting hides the start button, so the calibration flag is set
								// only once; Cancel or onDismiss clears it.
								textView.setText(R.string.preset_pocket_calibration_in_progress);
								startBtn.setVisibility(View.INVISIBLE);
								smp.setCalibrationInProgress(true);
							}
						};

						startBtn.setOnClickListener(startProcessListener);

						cancelBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancel clears the flag and re-enables broadcasting itself, then
								// sends a broadcast with the action "stop calibration" to any
								// receiver listening for it.
								smp.setCalibrationInProgress(false);
								smp.getSensorDataHelper().setIntentBroadcastEnabled(true);
								dialog.dismiss();
								getActivity().sendBroadcast(new Intent("stop calibration"));
							}
						});
					}
				});
				break;
			case 3:
				optionalBtn.setText(R.string.hammer_help_btn_label);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						smp.getSensorDataHelper().setIntentBroadcastEnabled(false);
						dialog.setContentView(R.layout.sensor_mode_hammer_settings);
						dialog.setTitle(R.string.hammer_label);
						Window window = dialog.getWindow();
						window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

						final ZguiSeekBar seekbar2 = (ZguiSeekBar) dialog.findViewById(R.id.customHammerSensitivitySeekbar);
						// The seek bar works on values from 150 to 800; the stored sensitivity is
						// read with 500 passed to the getter.
						seekbar2.setParsedMaxValue(800);
						seekbar2.setParsedMinValue(150);
						seekbar2.setParsedProgress(PrefsHelper.getModeHammerSensitivity(smp.getPrefs(), 
								500));
						// The same seek bar object is shared with the sensor data helper, so both
						// work on one view while the page is open.
						smp.getSensorDataHelper().setAccZSeekbar(seekbar2);

						final Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
						okBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// OK follows the same order as mode 1: save and commit, reset
								// preset 3, re-enable broadcasting, reselect mode 3, then dismiss.
								int newValue = seekbar2.getParsedProgress();
								PrefsHelper.setModeHammerSensitivity(smp.getPrefEditor(), newValue);
								smp.getPrefEditor().commit();
								smp.getPresetHelper().resetPreset(3);
								smp.getSensorDataHelper().setIntentBroadcastEnabled(true);
								MyIntents.selectSensorMode(smp, 3);
								dialog.dismiss();
							}
						});
					}});
				break;
			case 4:
				optionalBtn.setText(R.string.settings);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// The dialog is closed before the settings activity is started by its
						// action name.
						dialog.dismiss();
						startActivity(new Intent(
								"com.quatavia.musicshaker.SensorsSettingsActivity"));
					}});
				break;
			default:
				break;
			}
			return dialog;
		} else {
			return new Dialog(getActivity());
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// however the dialog is closed, back included, no calibration stays running and the
		// sensor broadcasts are on again
		SensorMusicPlayer smp = (SensorMusicPlayer) getActivity().getApplication();
		smp.setCalibrationInProgress(false);
		smp.getSensorDataHelper().setIntentBroadcastEnabled(true);
		super.onDismiss(dialog);
	}

	/**
	 * Any exception from dismissing or showing is printed and swallowed, so the caller is never
	 * interrupted by it.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show(FragmentManager fm, String tag) {
		try {
			super.show(fm, tag);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
