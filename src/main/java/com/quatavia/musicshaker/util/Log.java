package com.quatavia.musicshaker.util;

/**
 * App-wide logging shortcut: every message goes to android.util.Log under one tag.
 */
public class Log {

	private static final String TAG = "SensorMusicPlayer";

	public static void d(String msg) {
		// String.valueOf turns a null message into "null", so android.util.Log never gets null.
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}
}
