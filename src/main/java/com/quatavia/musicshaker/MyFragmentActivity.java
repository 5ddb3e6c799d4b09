/*
 * Plain Activity base that sets SensorMusicPlayer.userLeft when the user leaves and clears it on
 * resume.
 */
package com.quatavia.musicshaker;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("Registered")
public class MyFragmentActivity extends Activity {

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
