/*
 * Builds and caches five sensor-mode presets (no sensor, wave-over, pocket, hammer, custom) as
 * SensorMode objects, reading tunable values from PrefsHelper and the default shared preferences.
 * A single process-wide instance, created by getInstance from the first Context it receives, owns
 * a five-slot array indexed by mode ID. getPresetByID returns the cached slot or builds it through
 * generatePresetByID, which stores the result back. resetPreset empties a slot so the next lookup
 * rebuilds it from current preferences, and static helpers convert wave-over timings to and from a
 * 0–100 ratio.
 */
package com.quatavia.musicshaker.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.vo.SensorMode;

/**
 * Singleton class to provide usable presets.<br>
 * Presets are generated lazily and kept until they are reset.
 * @see PrefsHelper
 */
public class SensorModeHelper {

	/**
	 * Equals SENSOR_MODE_WAVEOVER_ID, so wave-over is the default selection.
	 */
	public static final int DEFAULT_SELECTED_PRESET_ID = 1;
	
	/**
	 * Identifier of Mode "Pocket".
	 */
	public static final int SENSOR_MODE_POCKET_ID = 2;
	/**
	 * Identifier of Mode "WaveOver".
	 */
	public static final int SENSOR_MODE_WAVEOVER_ID = 1;
	/**
	 * Identifier of Mode "NoSensor".
	 */
	public static final int SENSOR_MODE_NOSENSOR_ID = 0;
	/**
	 * Identifier of Mode "Hammer".
	 */
	public static final int SENSOR_MODE_HAMMER_ID = 3;
	public static final int SENSOR_MODE_CUSTOM_ID = 4;
	/**
	 * Size of the presets array, so only IDs 0 to 4 are valid indexes; a new mode ID needs this
	 * raised and a matching case in generatePresetByID.
	 */
	private static final int SENSOR_MODE_COUNT = 5;

	public static final int WAVEOVER_DEFAULT_DOUBLE_WAVE_SPEED = 600;
	public static final int WAVEOVER_DEFAULT_LS_DURATION = 500;
	/**
	 * Bounds of the linear mapping used by the ratio converters: ratio 0 maps to 100 and ratio 100
	 * maps to 1200.
	 */
	private static final int WAVEOVER_MIN_DOUBLE_WAVE_SPEED = 100;
	private static final int WAVEOVER_MAX_DOUBLE_WAVE_SPEED = 1200;
	private static final int WAVEOVER_MIN_LS_DURATION = 200;
	private static final int WAVEOVER_MAX_LS_DURATION = 2000;

	public static final int POCKET_ACC_DEFAULT_VALUE = 2000;
	public static final int POCKET_ACC_MIN_MANUAL_VALUE = 1000;
	public static final int POCKET_ACC_MAX_MANUAL_VALUE = 3500;
	/**
	 * Fixed sound sensitivity given to the pocket preset; it is not read from preferences.
	 */
	private static final int POCKET_SOUND_MANUAL_MAX_VALUE = 32500;

	/**
	 * Maps a 0–100 ratio linearly onto 100..1200, e.g. 50 gives 1100 × 0.5 + 100 = 650; values
	 * outside 0–100 are not clamped and extrapolate past the bounds.
	 */
	static public int fromRatioToDoubleWaveSpeed(int val) {
		float delta = WAVEOVER_MAX_DOUBLE_WAVE_SPEED - WAVEOVER_MIN_DOUBLE_WAVE_SPEED;
		float raw = delta * (val / 100f);
		int res = Math.round(raw + WAVEOVER_MIN_DOUBLE_WAVE_SPEED);
		return res;
	}

	/**
	 * Same mapping onto 200..2000, e.g. 50 gives 1800 × 0.5 + 200 = 1100.
	 */
	static public int fromRatioToLongStayDuration(int val) {
		float delta = WAVEOVER_MAX_LS_DURATION - WAVEOVER_MIN_LS_DURATION;
		float raw = delta * (val / 100f);
		int res = Math.round(raw + WAVEOVER_MIN_LS_DURATION);
		return res;
	}
	
	/**
	 * Inverse of fromRatioToDoubleWaveSpeed, rounded to a whole percent: the default 600 gives 500
	 * / 1100 ≈ 0.4545, so 45, and 45 converts back to 595, so round trips can drift slightly.
	 */
	static public int fromDoubleWaveSpeedToRatio(int val) {
		float delta = WAVEOVER_MAX_DOUBLE_WAVE_SPEED - WAVEOVER_MIN_DOUBLE_WAVE_SPEED;
		float raw = (val - WAVEOVER_MIN_DOUBLE_WAVE_SPEED)/ delta;
		int res = Math.round(raw * 100);
		return res;
	}

	/**
	 * Inverse of fromRatioToLongStayDuration: the default 500 gives 300 / 1800 ≈ 0.167, so 17, and
	 * 17 converts back to 506.
	 */
	static public int fromLongStayDurationToRatio(int val) {
		float delta = WAVEOVER_MAX_LS_DURATION - WAVEOVER_MIN_LS_DURATION;
		float raw = (val - WAVEOVER_MIN_LS_DURATION)/ delta;
		int res = Math.round(raw * 100);
		return res;
	}

	/**
	 * Context from the first getInstance call, used for every preference and resource lookup for
	 * the life of the singleton.
	 */
	private final Context mContext;

	private static SensorModeHelper instance = null;


	/**
	 * Cache indexed by mode ID; a null slot means the preset is not built yet or was reset.
	 */
	private final SensorMode[] presets = new SensorMode[SENSOR_MODE_COUNT];
	
	/**
	 * Private class constructor.
	 */
	private SensorModeHelper(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; later calls ignore their
	 * context argument.
	 */
	static synchronized public SensorModeHelper getInstance(Context context) {
		if(instance == null)
			instance = new SensorModeHelper(context);
		return instance;
	}

	/**
	 * Forces every slot to be built, then returns the cache array itself, so a later resetPreset
	 * leaves a null in the array the caller holds.
	 */
	public SensorMode[] getAllPresets() {
		for (int i = 0; i < SENSOR_MODE_COUNT; i++) {
			getPresetByID(i);
		}
		return presets;
	}
	
	public void resetPreset(int identifier) {
		try {
			// Clearing the slot makes the next getPresetByID rebuild the preset from current
			// preferences; an out-of-range ID throws ArrayIndexOutOfBoundsException, which this
			// catch handles by logging.
			presets[identifier] = null;
		}
		catch(IndexOutOfBoundsException e) {
			Log.e("MY ERROR", "unable to reset preset (PresetHelper)");
		}
	}

	/**
	 * Return the preset specified in parameter. <br>
	 * If it exists, it is returned from storage, otherwise
	 * the preset is generated, stored and returned.<br> 
	 * If the identifier is out of range, an error is logged
	 * and null is returned. 
	 * @param identifier The preset ID taken from the class
	 * @return A SensorMode object.
	 */
	public SensorMode getPresetByID(int identifier) {
		SensorMode res = null;
		try {
			res = presets[identifier];
		}
		catch(IndexOutOfBoundsException e) {
			Log.e("MY ERROR", "unable to get preset (PresetHelper)");
		}
		// Reached on a cache miss and after a caught out-of-range index; in the latter case
		// generatePresetByID matches no case and returns null.
		if (res == null) {
			res = generatePresetByID(identifier);
		}
		return res;
	}

	/**
	 * Each case builds a preset and stores it in its slot; an ID with no case falls through the
	 * switch and yields null without touching the array.
	 */
	private SensorMode generatePresetByID(int identifier) {
		SensorMode res = null;
		switch(identifier) {
		case SENSOR_MODE_NOSENSOR_ID:
			res = new SensorMode(SENSOR_MODE_NOSENSOR_ID);
			res.setDrawableEnabledID(R.drawable.preset_nosensor_default);
			res.setDrawableDisabledID(R.drawable.preset_nosensor_default_disabled);
			res.setLabelID(R.string.nosensor_label);
			res.setHelpTextID(R.string.nosensor_help_text);
			presets[identifier] = res;
			break;
		case SENSOR_MODE_WAVEOVER_ID:
			res = new SensorMode(SENSOR_MODE_WAVEOVER_ID);
			res.setProxEnabled(true);
			// Timings are read from preferences only when the preset is built, so a changed
			// setting takes effect only after resetPreset.
			res.setLongStayDurationProx(PrefsHelper.getWaveOverLongStay(mContext));
			res.setDoubleWaveSpeed(PrefsHelper.getWaveOverDoubleWaveSpeed(mContext));
			res.setDrawableEnabledID(R.drawable.preset_flyover);
			res.setDrawableDisabledID(R.drawable.preset_flyover_disabled);
			res.setLabelID(R.string.waveover_label);
			res.setHelpTextID(R.string.waveover_help_text);
			presets[identifier] = res;
			break;
		case SENSOR_MODE_POCKET_ID:
			res = new SensorMode(SENSOR_MODE_POCKET_ID);
			res.setAccEnabled(true);
			// POCKET_ACC_DEFAULT_VALUE is the fallback handed to the preference lookup.
			res.setzSensitivity(PrefsHelper.getModePocketAccSensitivity(mContext, POCKET_ACC_DEFAULT_VALUE));
			res.setAccActiveAnalysisDuration((byte) 60);
			res.setSoundEnabled(true);
			res.setSoundSensitivity(POCKET_SOUND_MANUAL_MAX_VALUE);
			res.setDrawableEnabledID(R.drawable.preset_spankit);
			res.setDrawableDisabledID(R.drawable.preset_spankit_disabled);
			res.setLabelID(R.string.pocket_label);
			res.setHelpTextID(R.string.pocket_help_text);
			presets[identifier] = res;
			break;
		case SENSOR_MODE_HAMMER_ID:
			res = new SensorMode(SENSOR_MODE_HAMMER_ID);
			res.setAccEnabled(true);
			// 220 is the fallback handed to the preference lookup.
			res.setzSensitivity(PrefsHelper.getModeHammerSensitivity(mContext, 220));
			res.setAccActiveAnalysisDuration((byte) 60);
			res.setDrawableEnabledID(R.drawable.preset_hammer);
			res.setDrawableDisabledID(R.drawable.preset_hammer_disabled);
			res.setLabelID(R.string.hammer_label);
			res.setHelpTextID(R.string.hammer_help_text);
			presets[identifier] = res;
			break;
		case SENSOR_MODE_CUSTOM_ID:
			// Built from user settings by getCustomSensorMode, then cached like the other presets.
			res = getCustomSensorMode();
			presets[identifier] = res;
			break;
		}
		return res;
	}
	
	/**
	 * Starts from a bare custom SensorMode and fills in the accelerometer and proximity parts only
	 * when their preference flags are set; a disabled part keeps SensorMode's own defaults.
	 */
	private SensorMode getCustomSensorMode() {
		SensorMode res = new SensorMode(SENSOR_MODE_CUSTOM_ID);
		// load shared pref settings holding the chosen actions
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// ACC
		boolean accEnabled = PrefsHelper.getCustomAccEnabled(mContext); 
		if(accEnabled) {
			res.setAccEnabled(true);			
			res.setxSensitivity(PrefsHelper.getCustomXSensitivity(mContext));
			res.setySensitivity(PrefsHelper.getCustomYSensitivity(mContext));
			res.setzSensitivity(PrefsHelper.getCustomZSensitivity(mContext));
			// Action IDs per axis come from keyed ints in the default preferences, with -1 when a
			// key is absent.
			res.setActionIDForAccX(prefs.getInt("event_10", -1));
			res.setActionIDForAccY(prefs.getInt("event_11", -1));
			res.setActionIDForAccZ(prefs.getInt("event_12", -1));
			res.setAccActiveAnalysisDuration((byte) 60);
		}
		// PROX
		boolean proxEnabled = PrefsHelper.getCustomProxEnabled(mContext);
		if(proxEnabled) {
			res.setProxEnabled(true);
			res.setLongStayDurationProx(PrefsHelper.getCustomProxLongStay(mContext));
			res.setDoubleWaveSpeed(PrefsHelper.getCustomProxDoubleWaveSpeed(mContext));
			// Key order differs from the setter order: event_22 feeds the double wave and event_21
			// the long stay.
			res.setActionIDForProxSimple(prefs.getInt("event_20", -1));
			res.setActionIDForProxDouble(prefs.getInt("event_22", -1));
			res.setActionIDForProxLong(prefs.getInt("event_21", -1));
		}
		Resources resrc = mContext.getResources();
		// Resolved by name at runtime rather than through R; getIdentifier returns 0 when no such
		// string exists.
		int helpTextID = resrc.getIdentifier("custom_help_text","string", mContext.getPackageName());
		int labelID = resrc.getIdentifier("custom_label","string", mContext.getPackageName());
		res.setHelpTextID(helpTextID);
		res.setLabelID(labelID);
		res.setDrawableEnabledID(R.drawable.preset_custom);
		res.setDrawableDisabledID(R.drawable.preset_custom_disabled);
		return res;
	}

}
