package com.quatavia.musicshaker.presets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.PrefsHelper;

public class SensorModeHelper {

    /**
     * The default minimum value, in Millisecond, for the si time duration type
     * event.
     */
    public static final int WAVEOVER_MIN_LS_DURATION = 200;
    /**
     * The default maximum value, in Millisecond, for the si time duration type
     * event.
     */
    public static final int WAVEOVER_MAX_LS_DURATION = 2000;
    /**
     * The default value, in Millisecond, for the si time duration type event
     * (long stay).
     */
    public static final int WAVEOVER_DEFAULT_LS_DURATION = 500;
    /**
     * The default value, in Millisecond, for the double-wave speed
     */
    public static final int WAVEOVER_DEFAULT_DOUBLE_WAVE_SPEED = 600;
    /**
     * The minimum value, in Millisecond, for the double-wave speed.
     */
    public static final int WAVEOVER_MIN_DOUBLE_WAVE_SPEED = 100;
    /**
     * The maximum value, in Millisecond, for the double-wave speed.
     */
    public static final int WAVEOVER_MAX_DOUBLE_WAVE_SPEED = 1200;

    /**
     * Pocket mode reads the Z sensitivity from preferences with this default; the manual range is
     * 500 to 2500.
     */
    public static final int POCKET_ACC_DEFAULT_VALUE = 1000;
    public static final int POCKET_ACC_MIN_MANUAL_VALUE = 500;
    public static final int POCKET_ACC_MAX_MANUAL_VALUE = 2500;
    public static final int POCKET_SOUND_MANUAL_MAX_VALUE = 30000;

    // Id for each sensor modes available
    public static final int SENSOR_MODE_NOSENSOR_ID = 0;
    public static final int SENSOR_MODE_WAVEOVER_ID = 1;
    public static final int SENSOR_MODE_POCKET_ID = 2;
    public static final int SENSOR_MODE_HAMMER_ID = 3;
    public static final int SENSOR_MODE_CUSTOM_ID = 4;

    /**
     * Must stay one past the highest mode id, since ids index the presets array directly.
     */
    public static final int SENSOR_MODE_COUNT = 5;

    public static final int DEFAULT_SELECTED_PRESET_ID = SENSOR_MODE_WAVEOVER_ID;

    /**
     * Lazily filled cache indexed by mode id; a null slot means the mode is rebuilt from
     * preferences on next access.
     */
    private SensorMode[] presets = new SensorMode[SENSOR_MODE_COUNT];

    private Context mContext;

    public SensorModeHelper(Context context) {
        mContext = context;
    }

    public SensorMode[] getAllPresets() {
        // Forces every slot to be generated, so the returned array holds no nulls for ids 0 to 4.
        for (int i = 0; i < SENSOR_MODE_COUNT; i++) {
            getPresetByID(i);
        }
        return presets;
    }

    /**
     * Reset all parameters of the desired preset to set it with its default
     * values
     * 
     * @param presetId
     *            : #id of the preset to change
     */
    public void resetPreset(int presetId) {
        try {
            // Clearing the slot makes the next lookup regenerate the preset from current
            // preferences. Java arrays throw ArrayIndexOutOfBoundsException, a subclass of the
            // caught type, so a bad id is only logged.
            presets[presetId] = null;
        } catch (IndexOutOfBoundsException e) {
            Log.e("MY ERROR", "unable to reset preset (PresetHelper)");
        }
    }

    /**
     * Get the desired preset from the specified id.
     * 
     * @param presetId
     *            : perset id
     * @return preset desired
     */
    public SensorMode getPresetByID(int presetId) {
        // try to get presets from the list or create it while reading the
        // preset in the sharedPreferences
        SensorMode res = null;
        try {
            // An out-of-range id is logged and then passed to generatePresetByID, which returns
            // null for it.
            res = presets[presetId];
        } catch (IndexOutOfBoundsException e) {
            Log.e("MY ERROR", "unable to get preset (PresetHelper)");
        }
        if (res == null) {
            res = generatePresetByID(presetId);
        }
        return res;
    }

    /**
     * Builds the preset for the id and stores it in the cache before returning; returns null and
     * caches nothing for an unknown id.
     */
    private SensorMode generatePresetByID(int presetId) {
        SensorMode res = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        switch (presetId) {
        case SENSOR_MODE_NOSENSOR_ID: // no sensor
            SensorMode noSensorPreset = new SensorMode(SENSOR_MODE_NOSENSOR_ID);
            noSensorPreset.setDrawableID(R.drawable.preset_nosensor_default);
            noSensorPreset.setLabelID(R.string.nosensor_label);
            noSensorPreset.setHelpTextID(R.string.nosensor_help_text);
            presets[SENSOR_MODE_NOSENSOR_ID] = noSensorPreset;
            res = noSensorPreset;
            break;
        case SENSOR_MODE_WAVEOVER_ID: // wave over
            SensorMode waveOverSensorMode = new SensorMode(SENSOR_MODE_WAVEOVER_ID);
            waveOverSensorMode.setProxEnabled(true);
            waveOverSensorMode.setLongStayDurationProx(PrefsHelper.getWaveOverLongStay(prefs));
            waveOverSensorMode.setDoubleWaveSpeed(PrefsHelper.getWaveOverDoubleWaveSpeed(prefs));
            waveOverSensorMode.setDrawableID(R.drawable.preset_flyover);
            waveOverSensorMode.setLabelID(R.string.waveover_label);
            waveOverSensorMode.setHelpTextID(R.string.waveover_help_text);
            presets[SENSOR_MODE_WAVEOVER_ID] = waveOverSensorMode;
            res = waveOverSensorMode;
            break;
        case SENSOR_MODE_POCKET_ID: // pocket
            SensorMode pocketSensorMode = new SensorMode(SENSOR_MODE_POCKET_ID);
            pocketSensorMode.setAccEnabled(true);
            // Only the Z axis is set; X and Y keep the 9999 constructor default.
            pocketSensorMode.setzSensitivity(PrefsHelper.getModePocketAccSensitivity(prefs, POCKET_ACC_DEFAULT_VALUE));
            pocketSensorMode.setAccActiveAnalysisDuration(60);
            pocketSensorMode.setSoundEnabled(true);
            // Sound sensitivity is fixed at the manual maximum rather than read from preferences.
            pocketSensorMode.setSoundSensitivity(POCKET_SOUND_MANUAL_MAX_VALUE);
            pocketSensorMode.setDrawableID(R.drawable.preset_spankit);
            pocketSensorMode.setLabelID(R.string.pocket_label);
            pocketSensorMode.setHelpTextID(R.string.pocket_help_text);
            presets[SENSOR_MODE_POCKET_ID] = pocketSensorMode;
            res = pocketSensorMode;
            break;
        case SENSOR_MODE_HAMMER_ID: // hammer
            SensorMode hammerSensorMode = new SensorMode(SENSOR_MODE_HAMMER_ID);
            hammerSensorMode.setAccEnabled(true);
            // 220 is the default passed for the hammer sensitivity when no preference is stored.
            hammerSensorMode.setzSensitivity(PrefsHelper.getModeHammerSensitivity(prefs, 220));
            hammerSensorMode.setAccActiveAnalysisDuration(60);
            hammerSensorMode.setDrawableID(R.drawable.preset_hammer);
            hammerSensorMode.setLabelID(R.string.hammer_label);
            hammerSensorMode.setHelpTextID(R.string.hammer_help_text);
            presets[SENSOR_MODE_HAMMER_ID] = hammerSensorMode;
            res = hammerSensorMode;
            break;
        case SENSOR_MODE_CUSTOM_ID: // custom
            res = getCustomSensorMode();
            presets[SENSOR_MODE_CUSTOM_ID] = res;
            break;
        default: // nothing
        }
        return res;
    }

    private SensorMode getCustomSensorMode() {
        SensorMode res = new SensorMode(SENSOR_MODE_CUSTOM_ID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean accEnabled = PrefsHelper.getCustomAccEnabled(prefs);
        // When a sensor is disabled, its sensitivities and actions keep the constructor defaults.
        if (accEnabled) {
            res.setAccEnabled(true);
            // x,y,z sensitivity
            res.setxSensitivity(PrefsHelper.getCustomXSensitivity(prefs));
            res.setySensitivity(PrefsHelper.getCustomYSensitivity(prefs));
            res.setzSensitivity(PrefsHelper.getCustomZSensitivity(prefs));

            // actions
            res.setActionIDForAccX(prefs.getInt("event_10", -1));
            res.setActionIDForAccY(prefs.getInt("event_11", -1));
            res.setActionIDForAccZ(prefs.getInt("event_12", -1));

            res.setAccActiveAnalysisDuration(60);
        }
        boolean proxEnabled = PrefsHelper.getCustomProxEnabled(prefs);
        if (proxEnabled) {
            res.setProxEnabled(true);
            // time durations / delays
            res.setLongStayDurationProx(PrefsHelper.getCustomProxLongStay(prefs));
            res.setDoubleWaveSpeed(PrefsHelper.getCustomProxDoubleWaveSpeed(prefs));
            
            // actions
            res.setActionIDForProxSimple(prefs.getInt("event_20", -1));
            res.setActionIDForProxDouble(prefs.getInt("event_22", -1));
            res.setActionIDForProxLong(prefs.getInt("event_21", -1));
        }

        Resources resrc = mContext.getResources();
        // The label and help text ids are looked up by name at runtime; getIdentifier returns 0
        // when no such resource exists.
        int helpTextID = resrc.getIdentifier("custom_help_text", "string", mContext.getPackageName());
        int labelID = resrc.getIdentifier("custom_label", "string", mContext.getPackageName());

        res.setHelpTextID(helpTextID);
        res.setLabelID(labelID);
        res.setDrawableID(R.drawable.preset_custom);

        return res;
    }

    /**
     * Return the LongStay Duration corresponding to the percentage specified in
     * argument (based on the minimum and maximum long stay duration).
     * 
     * @param ratio
     *            : 0 to 100
     * @return long stay duration calculated
     */
    public static int fromRatioToLongStayDuration(int ratio) {
        // Linear map from 0 to 100 onto 200 to 2000 ms, e.g. ratio 50 gives 0.5 * 1800 + 200 =
        // 1100. Values outside 0 to 100 are not clamped.
        return Math.round((float) ratio / 100f * (float) (WAVEOVER_MAX_LS_DURATION - WAVEOVER_MIN_LS_DURATION) + (float) (WAVEOVER_MIN_LS_DURATION));
    }

    /**
     * Return the Double-Wave Speed corresponding to the percentage specified in
     * argument (based on the minimum and maximum double-wave speed allowed).
     * 
     * @param ratio
     *            : 0 to 100
     * @return double-wave speed value
     */
    public static int fromRatioToDoubleWaveSpeed(int ratio) {
        // Maps 0 to 100 onto 100 to 1200 ms, e.g. ratio 50 gives 0.5 * 1100 + 100 = 650.
        return Math.round((float) ratio / 100f * (float) (WAVEOVER_MAX_DOUBLE_WAVE_SPEED - WAVEOVER_MIN_DOUBLE_WAVE_SPEED)
                + (float) (WAVEOVER_MIN_DOUBLE_WAVE_SPEED));
    }

    /**
     * Return the percentage corresponding to the long stay duration specified
     * in argument (based on the minimum and maximum LS allowed).
     * 
     * @param lsDuration
     *            : long stay duration in ms
     * @return value between 0 to 100
     */
    public static int fromLongStayDurationToRatio(int lsDuration) {
        // Inverse of fromRatioToLongStayDuration, e.g. the 500 ms default gives round(100 * 300 /
        // 1800) = 17. A value below 200 gives a negative result.
        return Math.round(100f * (((float) lsDuration - (float) WAVEOVER_MIN_LS_DURATION) / (float) (WAVEOVER_MAX_LS_DURATION - WAVEOVER_MIN_LS_DURATION)));
    }

    /**
     * Return the percentage corresponding to the double-wave speed specified in
     * argument (based on the minimum and maximum speed allowed).
     * 
     * @param doubleWaveSpeed
     *            : double-wave speed
     * @return value between 0 to 100
     */
    public static int fromDoubleWaveSpeedToRatio(int doubleWaveSpeed) {
        // Inverse of fromRatioToDoubleWaveSpeed, e.g. the 600 ms default gives round(100 * 500 /
        // 1100) = 45.
        return Math.round(100f
                * (((float) doubleWaveSpeed - (float) WAVEOVER_MIN_DOUBLE_WAVE_SPEED) / (float) (WAVEOVER_MAX_DOUBLE_WAVE_SPEED - WAVEOVER_MIN_DOUBLE_WAVE_SPEED)));
    }

}
