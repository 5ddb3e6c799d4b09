package com.quatavia.musicshaker.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.dialog.MyDialog;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.intent.IntentBroadcastHelper;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.intent.UserMappableAction;
import com.quatavia.musicshaker.presets.Preset;
import com.quatavia.musicshaker.presets.PresetHelper;

public class ModeAlert extends DialogFragment {

	/**
	 * The preset is held in a static field, not in the arguments bundle, so every instance shares
	 * the last value passed to newInstance, and it is lost if the process is recreated.
	 */
	private static Preset _mode;

	// Create a new instance of ModeAlert for the given preset.
	public static ModeAlert newInstance(Preset mode) {
		// Assigned before the fragment exists; a second newInstance call before onCreateDialog
		// runs replaces the preset for the first dialog as well.
		_mode = mode;
		ModeAlert ma = new ModeAlert();

		// Supply the title as an argument.
		Bundle args = new Bundle();
		args.putInt("title", R.string.choose_an_action);
		ma.setArguments(args);

		return ma;
	}

	/**
	 * The system calls this to get the DialogFragment's layout, regardless of
	 * whether it's being displayed as a dialog or an embedded fragment.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With no preset, for example after the static field was reset, an empty platform Dialog
		// is returned so the fragment still has something to show.
		if (_mode != null) {
			// Most of the help alerts are the same: we just replace things
			// according to the preset. So we create a common Dialog and give
			// it some content, then alter it further for some presets.
			final MyDialog helpDialog = new MyDialog(getActivity());
			final SensorMusicPlayer smp = (SensorMusicPlayer) getActivity()
					.getApplication();
			/* MAIN CONTENT SETTING */
			helpDialog.setContentView(R.layout.preset_help);
			helpDialog.setTitle(_mode.getLabelID());
			TextView text = (TextView) helpDialog.findViewById(R.id.text);
			text.setText(_mode.getHelpTextID());
			if (!_mode.isAvailable()) {
				((TextView) helpDialog.findViewById(R.id.availabe))
						.setText(R.string.not_available);
			}

			/* IMAGE SETTING */
			final ImageView image = (ImageView) helpDialog
					.findViewById(R.id.image);
			final Button optionalBtn = (Button) helpDialog
					.findViewById(R.id.optionalBtn);
			image.setImageResource(_mode.getDrawableID());

			// NOSENSOR and FLYOVER keep the plain help layout; only HAMMER, SPANKIT and CUSTOM get
			// the extra button.
			switch (_mode.getId()) {
			case PresetHelper.PRESET_NOSENSOR_ID:
				break;
			case PresetHelper.PRESET_HAMMER_ID:
				optionalBtn.setText(R.string.hammer_help_btn_label);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Sensor broadcasts are paused while the user tunes sensitivity, and
						// re-enabled by the OK handler below, or by onDismiss however the dialog
						// closes.
						smp.getSensorDataHelper().setIntentBroadcastEnabled(
								false);
						// Replacing the content view discards the help views, so every view below
						// is looked up again from the new layout.
						helpDialog.setContentView(R.layout.preset_hammer_settings);
						helpDialog.setTitle(R.string.hammer_label);
						// setContentView resets the window size, so width is forced to fill the
						// screen for the seek bar.
						helpDialog.getWindow().setLayout(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						final ZguiSeekBar seekbar = (ZguiSeekBar) helpDialog
								.findViewById(R.id.customHammerSensitivitySeekbar);
						// The hammer range is 150..800 with 500 as the fallback; PresetHelper
						// falls back to 220 when generating the preset, so the two defaults
						// disagree until a value is saved.
						seekbar.setParsedMaxValue(800);
						seekbar.setParsedMinValue(150);
						seekbar.setParsedProgress(PrefsHelper
								.getModeHammerSensitivity(smp.getPrefs(), 500));
						// Hands the seek bar to the sensor helper so live Z readings can be shown
						// against it while tuning.
						smp.getSensorDataHelper().setAccZSeekbar(seekbar);

						Button okBtn = (Button) helpDialog
								.findViewById(R.id.okBtn);
						okBtn
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										int newValue = seekbar
												.getParsedProgress();
										PrefsHelper
												.setModeHammerSensitivity(
														smp.getPrefEditor(),
														newValue);
										// The value must be committed before the cached preset is
										// cleared, because regeneration reads it back from
										// preferences.
										smp.getPrefEditor().commit();
										// purge the cached hammer preset
										smp.getPresetHelper().resetPreset(
												PresetHelper.PRESET_HAMMER_ID);
										smp.getSensorDataHelper()
												.setIntentBroadcastEnabled(
														true);
										// Reselecting the hammer mode rebuilds the preset from the
										// fresh sensitivity.
										MyIntents.selectSensorMode(smp,
												PresetHelper.PRESET_HAMMER_ID);
										helpDialog.dismiss();
									}
								});
					}
				});
				break;
			case PresetHelper.PRESET_SPANKIT_ID:
				optionalBtn.setText(R.string.pocket_help_btn_label);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						helpDialog
								.setContentView(R.layout.preset_pocket_settings);
						helpDialog.setTitle(R.string.preset_pocket_sensitivity_title);
						helpDialog.getWindow().setLayout(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						final Button startBtn = (Button) helpDialog
								.findViewById(R.id.okBtn);
						final Button cancelBtn = (Button) helpDialog
								.findViewById(R.id.cancelBtn);
						final TextView textView = (TextView) helpDialog
								.findViewById(R.id.preset_pocket_settings_textview);
						// Broadcasts stay off during calibration; the cancel button below, or
						// onDismiss however the dialog closes, turns them back on.
						smp.getSensorDataHelper().setIntentBroadcastEnabled(
								false);
						// If music is playing, action 2 is sent so the microphone calibration is
						// not polluted by playback; 2 is also the Preset default for the long
						// proximity action.
						if (smp.getMpServiceState().isMusicPlaying()) {
							IntentBroadcastHelper.startIntentBroadcast(
									UserMappableAction
											.getActionById(2),
									getActivity(),
									"other");
						}
						textView.setText(R.string.preset_pocket_sensitivity_introduction);
						OnClickListener startProcessListener = new OnClickListener() {
							// The field keeps a fixed reference to the start button, so hiding it
							// does not depend on which view was clicked.
							Button _btn = startBtn;

							@Override
							public void onClick(View v) {
								textView.setText(R.string.preset_pocket_calibration_in_progress);
								_btn.setVisibility(Button.INVISIBLE);
								// The start button is hidden so calibration cannot be started
								// twice.
								smp.setCalibrationInProgress(true);
							}
						};
						startBtn.setOnClickListener(startProcessListener);
						cancelBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								smp.setCalibrationInProgress(false);
								smp.getSensorDataHelper()
										.setIntentBroadcastEnabled(true);
								helpDialog.dismiss();
								// The action string is a free-form name; only receivers that
								// register this exact string react to it.
								getActivity()
										.sendBroadcast(
												new Intent(
														"stop calibration"));
							}
						});

					}
				});
				break;
			case PresetHelper.PRESET_CUSTOM_ID:
				optionalBtn.setText(R.string.settings);
				optionalBtn.setVisibility(View.VISIBLE);
				optionalBtn.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						helpDialog.dismiss();
						// Dismissed first so the dialog does not stay over the settings screen;
						// the activity is started by an implicit action name.
						ModeAlert.this
								.startActivity(new Intent(
										"com.quatavia.musicshaker.SensorsSettingsActivity"));

					}
				});
				break;
			}

			return helpDialog;
		}
		else{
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

	@Override
	public void dismiss() {
		// Exceptions such as IllegalStateException after the activity has saved its state are
		// swallowed here.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace(); // failures while dismissing are only logged
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// Showing after onSaveInstanceState throws; the exception is caught so the dialog is
			// simply not shown.
			super.show(manager, tag);
		} catch (Exception e) {
			e.printStackTrace(); // failures while showing are only logged
		}
	}

}
