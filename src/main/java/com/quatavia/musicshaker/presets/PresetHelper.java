/*
 * Builds and caches the fixed set of presets, one slot per preset id. getPresetByID returns the
 * cached preset or, when the slot is empty, has generatePresetByID build it from built-in values
 * plus sensitivities read from the default shared preferences, and store it. resetPreset empties a
 * slot so the next lookup rebuilds it from current preferences, as ModeAlert does after saving a
 * new hammer sensitivity.
 */
package com.quatavia.musicshaker.presets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.PrefsHelper;

public class PresetHelper {
	/**
	 * Cache indexed by preset id; a null slot means the preset has not been built yet or was
	 * reset.
	 */
	private Preset[] presets = new Preset[PRESET_COUNT];
	private Context mContext;

	public PresetHelper(Context context) {
		mContext = context;
	}

	/**
	 * Builds any missing preset in id order and returns the cache array itself, so a later reset
	 * shows up to the caller as a null slot.
	 */
	public Preset[] getAllPresets() {
		for (int i = 0; i < PRESET_COUNT; i++) {
			getPresetByID(i);
		}
		return presets;
	}

	public void resetPreset(int presetId) {
		try {
		// An id outside 0 to PRESET_COUNT-1 throws ArrayIndexOutOfBoundsException, a subclass of
		// the caught type, so it is only logged.
		presets[presetId] = null;
		} catch (IndexOutOfBoundsException e) {
			Log.e("MY ERROR","unable to reset preset ("+PresetHelper.class.getSimpleName()+")");
		}
	}

	public Preset getPresetByID(int presetId) {
		Preset res = null;
		try {
			res = presets[presetId];
		} catch (IndexOutOfBoundsException e) {
			Log.e("MY ERROR","unable to get preset ("+PresetHelper.class.getSimpleName()+")");
		}
		// Also reached after an out-of-range id; generatePresetByID has no case for it and returns
		// null, so for example id 7 yields null.
		if (res == null) {
			res = generatePresetByID(presetId);
		}
		return res;
	}

	/**
	 * Helper function. Will regenerate the preset based on its ID and all the
	 * parameters.
	 */
	private Preset generatePresetByID(int presetId) {
		Preset nextPreset = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		switch (presetId) {
		case PRESET_NOSENSOR_ID:
			nextPreset = new Preset(PRESET_NOSENSOR_ID);
			nextPreset.setDrawableID(R.drawable.preset_nosensor_default);
			nextPreset.setLabelID(R.string.nosensor_label);
			nextPreset.setHelpTextID(R.string.nosensor_help_text);
			// Each case stores its result in the cache, so later lookups skip the preferences
			// read.
			presets[PRESET_NOSENSOR_ID] = nextPreset;
			break;
		case PRESET_FLYOVER_ID:
			nextPreset = new Preset(PRESET_FLYOVER_ID);
			nextPreset.setProxEnabled(true);
			nextPreset.setLongStayDurationProx(500);
			nextPreset.setDrawableID(R.drawable.preset_flyover);
			nextPreset.setLabelID(R.string.flyover_label);
			nextPreset.setHelpTextID(R.string.flyover_help_text);
			presets[PRESET_FLYOVER_ID] = nextPreset;
			break;
		case PRESET_SPANKIT_ID:
			nextPreset = new Preset(PRESET_SPANKIT_ID);
			nextPreset.setAccEnabled(true);
			// Stored pocket sensitivities override the built-in 500 and 30000; before calibration
			// the sound preference is unset, so 30000 is used.
			nextPreset.setzSensitivity(PrefsHelper.getModePocketAccSensitivity(
					prefs, 500));
			nextPreset.setAccActiveAnalysisDuration(60);
			nextPreset.setSoundEnabled(true);
			nextPreset.setSoundSensitivity(PrefsHelper
					.getModePocketSoundSensitivity(prefs, 30000));
			nextPreset.setDrawableID(R.drawable.preset_spankit);
			nextPreset.setLabelID(R.string.pocket_label);
			nextPreset.setHelpTextID(R.string.pocket_help_text);
			presets[PRESET_SPANKIT_ID] = nextPreset;
			break;
		case PRESET_HAMMER_ID:
			nextPreset = new Preset(PRESET_HAMMER_ID);
			nextPreset.setAccEnabled(true);
			// The hammer threshold falls back to 220 when no sensitivity has been saved.
			nextPreset.setzSensitivity(PrefsHelper
					.getModeHammerSensitivity(prefs, 220));
			nextPreset.setAccActiveAnalysisDuration(60);
			nextPreset.setDrawableID(R.drawable.preset_hammer);
			nextPreset.setLabelID(R.string.hammer_label);
			nextPreset.setHelpTextID(R.string.hammer_help_text);
			presets[PRESET_HAMMER_ID] = nextPreset;
			break;
		case PRESET_CUSTOM_ID:
			// getCustomPreset does not touch the cache, so the slot is filled here.
			nextPreset = getCustomPreset();
			presets[PRESET_CUSTOM_ID] = nextPreset;
			break;
		}
		return nextPreset;
	}

	/**
	 * Helper function. Custom preset will react based on user setting (enabled
	 * fields only)
	 * 
	 * @return The custom preset
	 */
	private Preset getCustomPreset() {
		Preset res = new Preset(PRESET_CUSTOM_ID);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Only enabled sensors get thresholds and mappings; a disabled accelerometer keeps 9999
		// per axis and action 0 from the Preset constructor.
		boolean accEnabled = PrefsHelper.getCustomAccEnabled(prefs);
		if (accEnabled) {
			res.setAccEnabled(true);
			res.setxSensitivity(PrefsHelper.getCustomXSensitivity(prefs));
			res.setySensitivity(PrefsHelper.getCustomYSensitivity(prefs));
			res.setzSensitivity(PrefsHelper.getCustomZSensitivity(prefs));
			// A missing event_ key yields -1, which the setter ignores, keeping the constructor's
			// action.
			res.setActionIDForAccX(prefs
					.getInt("event_10", -1));
			res.setActionIDForAccY(prefs
					.getInt("event_11", -1));
			res.setActionIDForAccZ(prefs
					.getInt("event_12", -1));
			
			res.setAccActiveAnalysisDuration(60);
		}
		boolean ProximitySensorEnabled = PrefsHelper
				.getCustomProxEnabled(prefs);
		if (ProximitySensorEnabled) {
			res.setProxEnabled(true);
			res.setLongStayDurationProx(PrefsHelper.getCustomProxLongStay(prefs));
			res.setActionIDForProxShort(prefs
					.getInt("event_20", -1));
			res.setActionIDForProxLong(prefs
					.getInt("event_21", -1));
		}

		Resources resrc = mContext.getResources();
		// getIdentifier returns 0 when no resource has that name, so the label and help text can
		// end up 0 rather than -1.
		int helpTextID = resrc.getIdentifier("custom_help_text", "string",
				mContext.getPackageName());
		int labelID = resrc.getIdentifier("custom_label", "string",
				mContext.getPackageName());
		res.setHelpTextID(helpTextID);
		res.setLabelID(labelID);
		res.setDrawableID(R.drawable.preset_custom);
		return res;
	}

	/**
	 * check if the sound sensitivity for pocket preset has been already defined
	 * (calibration done)
	 * 
	 * @param prefs the preferences to read
	 * @return true if the pocket calibration has been done
	 */
	public boolean isPocketCalibrationDone(SharedPreferences prefs) {
		int soundSensibility = PrefsHelper
				.getModePocketSoundSensitivity(prefs, -1);
		// -1 serves as the not-calibrated marker because it is the fallback when the pocket sound
		// preference is unset.
		return (soundSensibility != -1);
	}

	/**
	 * Ids double as cache indices, so PRESET_COUNT must stay one above the highest id.
	 */
	public static final int PRESET_COUNT = 5;
	public static final int PRESET_NOSENSOR_ID = 0;
	public static final int PRESET_FLYOVER_ID = 1;
	public static final int PRESET_SPANKIT_ID = 2;
	public static final int PRESET_HAMMER_ID = 3;
	public static final int PRESET_CUSTOM_ID = 4;
	
	public static final int DEFAULT_SELECTED_PRESET_ID = PRESET_FLYOVER_ID;

}
