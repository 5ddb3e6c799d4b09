package com.quatavia.musicshaker.components;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list choice stored as an int, for the preferences that PrefsHelper reads with getInt.
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// The entry values must be integer strings, or parseInt throws.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// A null default reads as 0.
		int fallback = defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue);
		return String.valueOf(getPersistedInt(fallback));
	}
}
