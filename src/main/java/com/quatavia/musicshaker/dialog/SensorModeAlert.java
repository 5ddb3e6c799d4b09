/*
 * Shows a sensor mode's help dialog and, for some modes, swaps the same dialog's content to a
 * settings page. newInstance packs the mode id and flags into the fragment arguments, and
 * onCreateDialog reads them back, builds the dialog and wires the optional button by mode id. Each
 * settings page broadcasts a sensor disable first; its OK button writes preferences through the
 * shared editor, resets the mode's preset, reloads the mode in SensorService and dismisses.
 * onDismiss broadcasts a sensor enable and unbinds if connected. Pocket, hammer and custom modes
 * bind SensorService so onServiceConnected can pass the current zguiSeekBar to the service's
 * sensor data helper.
 */
package com.quatavia.musicshaker.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.service.SensorService;
import com.quatavia.musicshaker.vo.SensorMode;

/**
 * Display each mode's help text, and button allowing to specify the mode's settings
 * Also display a message signaling the mode is not available (on unsuitable device)
 */
public class SensorModeAlert extends MyDialogFragment implements ServiceConnection {

    /**
     * Assigned in onCreateDialog and used by every other method, so none of them may run before
     * the dialog is created.
     */
    private MainActivity main;
    /**
     * Read from the fragment's arguments in onCreateDialog, so each instance has its own and a
     * fragment recreated after process death shows its mode again.
     */
    private SensorMode mMode;
    /**
     * When true, the dialog calls enableDnda with mIdDnda.
     */
    private boolean mDnda;
    private String mIdDnda;
    /**
     * When true, the settings page (or settings activity) opens straight away instead of the help
     * page.
     */
    private boolean _direct2settings;
    /**
     * Created only when the mode resolves. It is shared by all OK handlers, and each of them
     * applies its own changes.
     */
    private SharedPreferences.Editor prefEditor;
    /**
     * Set by pocketSettings or hammerSettings and handed to the service on connect. It is still
     * null if the service connects before either page has run.
     */
    private ZguiSeekBar zguiSeekBar;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDismiss unbinds only
     * in that window.
     */
    private SensorService sensorService;

    /**
     * Only the mode's id is stored, so onCreateDialog resolves the SensorMode again through
     * SensorModeHelper. That lookup also works for a recreated fragment.
     */
    public static SensorModeAlert newInstance(SensorMode mode, boolean dnda, String idDnda, boolean direct2settings) {
        SensorModeAlert ma = new SensorModeAlert();

        Bundle args = new Bundle();
        args.putInt("title", R.string.choose_an_action);
        args.putInt("mode", mode.getId());
        args.putBoolean("dnda", dnda);
        args.putString("idDnda", idDnda);
        args.putBoolean("direct2settings", direct2settings);
        ma.setArguments(args);

        return ma;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        main = ((MainActivity) getActivity());
        // getPresetByID can return null for an unknown id; the check below handles that case.
        mMode = SensorModeHelper.getInstance(main).getPresetByID(getArguments().getInt("mode"));
        mDnda = getArguments().getBoolean("dnda");
        mIdDnda = getArguments().getString("idDnda");
        _direct2settings = getArguments().getBoolean("direct2settings");
        Dialog dialog;

        // With no mode, a bare empty Dialog is returned: no editor is created, no button is wired
        // and no service is bound.
        if (mMode == null) {
            dialog = new Dialog(main);
        }
        else {

            // Reads the application's default preferences, which the PrefsHelper getters on main
            // are expected to read as well.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.getApplication());
            prefEditor = prefs.edit();
            final MyDialog helpDialog = new MyDialog(main);

            dialog = helpDialog;
            helpDialog.setContentView(R.layout.sensor_mode_help);

            if (mDnda) {
                helpDialog.enableDnda(mIdDnda);
            }

            helpDialog.setTitle(mMode.getLabelID());
            helpDialog.setCanceledOnTouchOutside(false);

            TextView text = (TextView) helpDialog.findViewById(R.id.text);
            text.setText(mMode.getHelpTextID());

            // The availability text is changed only for an unavailable mode; otherwise the
            // layout's own text stays.
            if (!mMode.isAvailable())
                ((TextView) helpDialog.findViewById(R.id.availabe)).setText(R.string.not_available);

            ImageView image = (ImageView) helpDialog.findViewById(R.id.image);
            final Button optionalBtn = (Button) helpDialog.findViewById(R.id.optionalBtn);

            image.setImageResource(mMode.getDrawableEnabledID());

            // The four sensor modes pick the settings page. Any other id shows only the help text
            // and binds no service.
            switch (mMode.getId()) {
                case SensorModeHelper.SENSOR_MODE_WAVEOVER_ID:
                    optionalBtn.setText(R.string.settings);
                    optionalBtn.setVisibility(View.VISIBLE);
                    optionalBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            waveOverSettings(helpDialog);
                        }
                    });
                    // The settings page replaces the help content before the dialog is shown.
                    // Wave-over binds no service, so break follows directly.
                    if (_direct2settings)
                        waveOverSettings(helpDialog);

                    break;
                case SensorModeHelper.SENSOR_MODE_POCKET_ID:
                    optionalBtn.setText(R.string.adjust_sensiblility);
                    optionalBtn.setVisibility(View.VISIBLE);
                    optionalBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pocketSettings(helpDialog);
                        }
                    });
                    if (_direct2settings)
                        pocketSettings(helpDialog);
                    // When _direct2settings is set, the seekbar already exists when binding
                    // starts. onServiceConnected then receives it rather than null.
                    connectToSensorService();
                    break;

                case SensorModeHelper.SENSOR_MODE_HAMMER_ID:
                    optionalBtn.setText(R.string.adjust_sensiblility);
                    optionalBtn.setVisibility(View.VISIBLE);
                    optionalBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hammerSettings(helpDialog);
                        }
                    });
                    if (_direct2settings)
                        hammerSettings(helpDialog);
                    connectToSensorService();
                    break;

                case SensorModeHelper.SENSOR_MODE_CUSTOM_ID: // settings live in their own activity
                    // Leaving for the settings activity dismisses this dialog, and onDismiss then
                    // broadcasts the sensor enable. The dialog isn't shown yet, so the fragment is
                    // dismissed.
                    if (_direct2settings) {
                        dismiss();
                        startActivity(new Intent("com.quatavia.musicshaker.SensorsSettingsActivity"));
                    }
                    optionalBtn.setText(R.string.settings);
                    optionalBtn.setVisibility(View.VISIBLE);
                    optionalBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing the dialog runs this fragment's onDismiss, which
                            // re-enables sensors and unbinds before the activity starts.
                            helpDialog.dismiss();
                            startActivity(new Intent("com.quatavia.musicshaker.SensorsSettingsActivity"));
                        }
                    });
                    // No seekbar is created on the custom path, so the service receives null
                    // unless another page set one earlier.
                    connectToSensorService();
                    break;
            }
        }
        return dialog;
    }

    /**
     * Sensors are disabled while the sensitivity is edited. The help content is replaced in the
     * same dialog, widened to full width, and the seekbar is bounded by the pocket min/max
     * constants. It starts from the stored sensitivity or the pocket default.
     */
    private void pocketSettings(final MyDialog helpDialog) {
        main.sendBroadcast(new Intent(SensorService.DO_DISABLE_SENSORS_BROADCAST));
        helpDialog.setContentView(R.layout.sensor_mode_pocket_manual_settings);
        helpDialog.setTitle(mMode.getLabelID());
        helpDialog.setTouchInsideDismiss(false);
        helpDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zguiSeekBar = (ZguiSeekBar) helpDialog.findViewById(R.id.skbar1);

        zguiSeekBar.setParsedMaxValue(SensorModeHelper.POCKET_ACC_MAX_MANUAL_VALUE);
        zguiSeekBar.setParsedMinValue(SensorModeHelper.POCKET_ACC_MIN_MANUAL_VALUE);
        zguiSeekBar.setParsedProgress(PrefsHelper.getModePocketAccSensitivity(main, SensorModeHelper.POCKET_ACC_DEFAULT_VALUE));

        Button okBtn = (Button) helpDialog.findViewById(R.id.okBtn);
        // The final copy lets the click listener read the seekbar created by this call.
        final ZguiSeekBar finalZguiSeekBar = zguiSeekBar;
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = finalZguiSeekBar.getParsedProgress();
                PrefsHelper.setModePocketAccSensitivity(prefEditor, newValue);
                prefEditor.apply();
                // The preset is reset before the service reloads the mode, so the reload picks up
                // the new sensitivity.
                SensorModeHelper.getInstance(main).resetPreset(SensorModeHelper.SENSOR_MODE_POCKET_ID);
                // Sensors are enabled here, and the dismiss below runs onDismiss, which broadcasts
                // the enable again.
                main.sendBroadcast(new Intent(SensorService.DO_ENABLE_SENSORS_BROADCAST));
                SensorService.loadSensorMode(main, SensorModeHelper.SENSOR_MODE_POCKET_ID, true);
                helpDialog.dismiss();
            }
        });
    }

    /**
     * Both plain SeekBars work on a 0–100 ratio that SensorModeHelper converts to and from the
     * stored values.
     */
    private void waveOverSettings(final MyDialog helpDialog) {
        main.sendBroadcast(new Intent(SensorService.DO_DISABLE_SENSORS_BROADCAST));
        helpDialog.setTouchInsideDismiss(false);
        helpDialog.setContentView(R.layout.sensor_mode_wave_over_settings);
        helpDialog.setTitle(R.string.waveover_label);

        final SeekBar doubleWaveSpeedSeekbar = (SeekBar) helpDialog.findViewById(R.id.doubleWaveSpeedSB);
        final SeekBar longStayDurationSeekbar = (SeekBar) helpDialog.findViewById(R.id.longStayDurationSB);
        final TextView doubleWaveSpeedTV = (TextView) helpDialog.findViewById(R.id.doubleWaveSpeedDispTV);
        final TextView longStayDurationTV = (TextView) helpDialog.findViewById(R.id.longStayDurationDispTV);

        int currentDoubleWaveSpeed = PrefsHelper.getWaveOverDoubleWaveSpeed(main);
        int currentDurationValue = PrefsHelper.getWaveOverLongStay(main);

        // The listeners are attached before setProgress, so the setProgress calls below already
        // fire them. The rounded labels written afterwards then overwrite that text.
        doubleWaveSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int sbValue, boolean fromUser) {
                // Dividing by the double 1000. gives seconds with a fraction. The value therefore
                // reads as milliseconds, matching the "s" label.
                doubleWaveSpeedTV.setText(" (" + SensorModeHelper.fromRatioToDoubleWaveSpeed(sbValue) / 1000. + "s) :");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        longStayDurationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int sbValue, boolean fromUser) {
                longStayDurationTV.setText( " (" + SensorModeHelper.fromRatioToLongStayDuration(sbValue) / 1000. + "s) :");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The max must be 100 to match the ratio scale used by the conversion helpers.
        doubleWaveSpeedSeekbar.setMax(100);
        longStayDurationSeekbar.setMax(100);

        doubleWaveSpeedSeekbar.setProgress(SensorModeHelper.fromDoubleWaveSpeedToRatio(currentDoubleWaveSpeed));
        longStayDurationSeekbar.setProgress(SensorModeHelper.fromLongStayDurationToRatio(currentDurationValue));

        // The integer division by 10 happens first, then dividing by 100f gives seconds with two
        // decimals. For example, 1239 becomes 123 and then 1.23; the digits after the first three
        // are truncated, not rounded.
        float niceValue1 = Math.round(currentDoubleWaveSpeed / 10) / 100f;
        doubleWaveSpeedTV.setText(" (" + niceValue1 + "s) :");
        float niceValue2 = Math.round(currentDurationValue / 10) / 100f;
        longStayDurationTV.setText(" (" + niceValue2 + "s) :");

        Button okBtn = (Button) helpDialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved value always comes from the ratio conversion, so even an untouched
                // seekbar stores the round-tripped value, not the original preference.
                int newDoubleWaveSpeedValue = SensorModeHelper.fromRatioToDoubleWaveSpeed(doubleWaveSpeedSeekbar.getProgress());
                PrefsHelper.setWaveOverDoubleWaveSpeed(prefEditor, newDoubleWaveSpeedValue);

                int newlongStayDurationValue = SensorModeHelper.fromRatioToLongStayDuration(longStayDurationSeekbar.getProgress());
                PrefsHelper.setWaveOverLongStay(prefEditor, newlongStayDurationValue);
                prefEditor.apply();
                // As on the pocket page, the preset is reset before loadSensorMode so the reload
                // uses the new values.
                SensorModeHelper.getInstance(main).resetPreset(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID);
                main.sendBroadcast(new Intent(SensorService.DO_ENABLE_SENSORS_BROADCAST));
                SensorService.loadSensorMode(main, SensorModeHelper.SENSOR_MODE_WAVEOVER_ID, true);
                helpDialog.dismiss();
            }
        });
    }

    /**
     * Same flow as pocketSettings, with fixed bounds of 150 to 800 and a default of 500. Its OK
     * handler sends no enable broadcast; the enable comes only from onDismiss.
     */
    private void hammerSettings(final MyDialog helpDialog) {
        main.sendBroadcast(new Intent(SensorService.DO_DISABLE_SENSORS_BROADCAST));
        helpDialog.setContentView(R.layout.sensor_mode_hammer_settings);
        helpDialog.setTitle(R.string.hammer_label);
        helpDialog.setTouchInsideDismiss(false);
        helpDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zguiSeekBar = (ZguiSeekBar) helpDialog.findViewById(R.id.customHammerSensitivitySeekbar);

        zguiSeekBar.setParsedMaxValue(800);
        zguiSeekBar.setParsedMinValue(150);
        zguiSeekBar.setParsedProgress(PrefsHelper.getModeHammerSensitivity(main, 500));

        Button okBtn = (Button) helpDialog.findViewById(R.id.okBtn);
        final ZguiSeekBar finalZguiSeekBar = zguiSeekBar;
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = finalZguiSeekBar.getParsedProgress();
                PrefsHelper.setModeHammerSensitivity(prefEditor, newValue);
                prefEditor.apply();
                SensorModeHelper.getInstance(main).resetPreset(SensorModeHelper.SENSOR_MODE_HAMMER_ID);
                SensorService.loadSensorMode(main, SensorModeHelper.SENSOR_MODE_HAMMER_ID, true);
                helpDialog.dismiss();
            }
        });
    }

    /**
     * Runs for every dismissal, including the empty dialog and the custom-mode path, so sensors
     * disabled by a settings page are enabled again here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        main.sendBroadcast(new Intent(SensorService.DO_ENABLE_SENSORS_BROADCAST));
        if (sensorService != null) {
            main.unbindService(this);
        }
        super.onDismiss(dialog);
    }

    /**
     * BIND_AUTO_CREATE starts SensorService if it is not running; the results arrive in the two
     * callbacks below.
     */
    private void connectToSensorService() {
        Intent intent = new Intent(main, SensorService.class);
        main.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The class name is compared before the binder is cast to SensorService.LocalBinder.
        if (name.getClassName().equals(SensorService.class.getName())) {
            SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
            sensorService = binder.getService();
            // Passes whatever zguiSeekBar holds at this moment.
            sensorService.getSensorDataHelper().setAccZSeekbar(zguiSeekBar);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (name.getClassName().equals(SensorService.class.getName())) {
            sensorService = null;
        }
    }
}
