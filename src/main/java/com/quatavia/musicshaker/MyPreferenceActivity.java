/*
 * PreferenceActivity base that keeps SensorMusicPlayer.userLeft in step: set on onUserLeaveHint,
 * cleared on onResume.
 */
package com.quatavia.musicshaker;

import android.annotation.SuppressLint;
import android.preference.PreferenceActivity;

@SuppressLint("Registered")
public class MyPreferenceActivity extends PreferenceActivity {
	
	@Override
	protected void onUserLeaveHint() {
		SensorMusicPlayer.userLeft = true;
		super.onUserLeaveHint();
	}
	
	@Override
	protected void onResume() {
		SensorMusicPlayer.userLeft = false;
		super.onResume();
	}
	
}
