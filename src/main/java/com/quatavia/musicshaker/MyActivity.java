/*
 * Base activity that clears the shared SensorMusicPlayer.userLeft flag on resume and sets it when
 * the user leaves.
 */
package com.quatavia.musicshaker;

import android.app.Activity;

public abstract class MyActivity extends Activity {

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
