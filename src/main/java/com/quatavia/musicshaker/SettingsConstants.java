/*
 * Shared constants: drawable ids that mark items when adding music, plus size limits and timing
 * values read elsewhere.
 */
package com.quatavia.musicshaker;

public class SettingsConstants 
{

    public static final boolean CLEAR_PREFS_FOR_UPDATERS =false;

	public static final int ADD_MUSIC_CATEGORY_FLAG = R.drawable.arrow_r ;
	public static final int ADD_MUSIC_TRACK_FLAG = R.drawable.note ;
	public static final int RANDOM_HISTORY_SIZE = 50;
	public static final int SENSOR_DATEDPOOLER_MAX_SIZE = 30;

	/**
	 * Unlike the others, this one is not final, so it can be changed at runtime.
	 */
	public static int HEADSET_LONG_CLICK_MAX_DURATION = 1000 ;

	public static final int POCKET_SENSITIVITY_WHEN_NO_MIC = 1500;
	public static final int TIME_BEFORE_SWITCHING_BACK_TO_LIB_AFTER_DROP = 500;
    
}
