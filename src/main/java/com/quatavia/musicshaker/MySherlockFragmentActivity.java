/*
 * Base activity that sets the shared SensorMusicPlayer.userLeft flag when the user leaves the
 * screen and clears it again on resume.
 */
package com.quatavia.musicshaker;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MySherlockFragmentActivity extends SherlockFragmentActivity {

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
