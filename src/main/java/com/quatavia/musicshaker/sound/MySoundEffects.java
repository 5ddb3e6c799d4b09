/*
 * Owns an equalizer, a bass boost and a virtualizer attached to one audio session, switches them
 * on and off together, and reapplies the user's saved levels and strengths from preferences. A
 * cached flag mirrors the shared enabled state so redundant switching is skipped. release() must
 * be the last call, since the effect fields are null afterwards.
 */
package com.quatavia.musicshaker.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.preference.PreferenceManager;

import com.quatavia.musicshaker.helper.PrefsHelper;

import java.util.Vector;

public class MySoundEffects {


	private Context mContext;
	private int mAudioSessionId;

	private Equalizer equalizer;
	private BassBoost bassBoost;
	private Virtualizer virtualizer;
	
	/**
	 * Last enabled state pushed to all three effects; setAllEnabled compares against it instead of
	 * querying the effects.
	 */
	private boolean instancesEnabled = false;
	
	public MySoundEffects(Context ctxt, int audioSessionId) {
		mContext = ctxt;
		mAudioSessionId = audioSessionId;
		
		equalizer = new Equalizer(1, mAudioSessionId);
		bassBoost = new BassBoost(1, mAudioSessionId);
		virtualizer = new Virtualizer(1, mAudioSessionId);
		
		// Turning on then off makes the effects really disabled: a lone setAllEnabled(false) would
		// be skipped because the flag already reads false.
		setAllEnabled(true);
		setAllEnabled(false);
	}
	
	
	
	public void setAllEnabled(boolean enabled) {
		if (enabled != instancesEnabled) {
			equalizer.setEnabled(enabled);
			bassBoost.setEnabled(enabled);
			virtualizer.setEnabled(enabled);
			
			instancesEnabled = enabled;
		}
	}
	
	
	
	/**
	 * Restores the sound effect settings from the preferences.
	 */
	public void restoreSoundFromPrefs() {
		// Going through false first means a true setting is pushed to the effects again rather
		// than skipped by the flag check.
		setAllEnabled(false);
		
		boolean isEnabled = PrefsHelper.isSoundEffectsEnabled(mContext);
		setAllEnabled(isEnabled);
		if (isEnabled) {
			Vector<Short> levels = PrefsHelper.getEqualizerBandsLevel(mContext);
			// Saved levels apply only when the band count matches: five stored levels on a
			// five-band equalizer go to bands 0 to 4 in order. No saved levels falls back to the
			// saved preset, and a count mismatch resets the stored settings while leaving the
			// effect values untouched.
			int numberOfBands = equalizer.getNumberOfBands();
			
			// check if band count is equal
			if (levels == null || levels.size() == numberOfBands) {
				
				// restore equalizer band levels
				if (levels != null) {
					short i = 0;
					for (short level : levels) {
						equalizer.setBandLevel(i, level);
						i++;
					}
				} else {
					equalizer.usePreset((short) PrefsHelper.getEqualizerPresetId(mContext));
				}
				
				// restore bass strength
				if (bassBoost.getStrengthSupported() == true) {
					bassBoost.setStrength(PrefsHelper.getBassBoostStrength(mContext));
				}
					
				// restore virtualizer strength
				if (virtualizer.getStrengthSupported() == true) {
					virtualizer.setStrength(PrefsHelper.getVirtualizerStrength(mContext));
				}
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				PrefsHelper.resetSoundEffectsSettings(editor);
				editor.apply();
			}
		}
	}
	
	/**
	 * Disables and releases all audio effects.
	 */
	public void release() {
		setAllEnabled(false);
		
		equalizer.release();
		bassBoost.release();
		virtualizer.release();
		
		equalizer = null;
		bassBoost = null;
		virtualizer = null;
	}
	
	// ************************************************
	// GETTERS
	// ************************************************
	
	public Equalizer getEqualizer() {
		return equalizer;
	}

	public BassBoost getBassBoost() {
		return bassBoost;
	}
	
	public Virtualizer getVirtualizer() {
		return virtualizer;
	}
	
}
