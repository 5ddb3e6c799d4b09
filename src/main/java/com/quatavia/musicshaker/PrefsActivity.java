package com.quatavia.musicshaker;

import android.os.Bundle;

/**
 * The settings screen: each preference that PrefsHelper reads, stored under its key and type.
 */
public class PrefsActivity extends MyPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built from the preferences XML, and each preference stores its own value.
		addPreferencesFromResource(R.xml.preferences);
	}
}
