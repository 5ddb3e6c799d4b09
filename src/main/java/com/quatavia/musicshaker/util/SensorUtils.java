package com.quatavia.musicshaker.util;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class SensorUtils {

	/* Preference keys specific to sensor availability */
	public static final String ACCELEROMETER_AVAILABILITY_KEY = "accelerometer available";
	/**
	 * Keys are stored as boolean flags written by updateSensorAvailability.
	 */
	public static final String ORIENTATION_AVAILABILITY_KEY = "orientation available";
	public static final String PROXIMITY_AVAILABILITY_KEY = "proximity available";

	/**
	 * Updates the sensor availability shared preferences based on the passed in
	 * SharedPreferences.Editor
	 * 
	 * @param editor
	 *            SharedPreferences.Editor
	 * @param mSensorEventManager
	 *            the sensor manager (available through context)
	 * 
	 */
	public static void updateSensorAvailability(
			final SharedPreferences.Editor editor, final SensorManager mSensorEventManager) {
		final List<Sensor> availableSensors = mSensorEventManager
				.getSensorList(Sensor.TYPE_ALL);

		// Types are collected first so each check below is a plain contains lookup. An empty
		// sensor list leaves this empty and stores false for every key.
		final List<Integer> availableSensorsType = new ArrayList<Integer>();

		for (int i = 0; i < availableSensors.size(); i++)
			availableSensorsType.add(availableSensors.get(i).getType());

		editor.putBoolean(ACCELEROMETER_AVAILABILITY_KEY,
				availableSensorsType.contains(Sensor.TYPE_ACCELEROMETER));
		editor.putBoolean(PROXIMITY_AVAILABILITY_KEY,
				availableSensorsType.contains(Sensor.TYPE_PROXIMITY));
		editor.putBoolean(ORIENTATION_AVAILABILITY_KEY,
				availableSensorsType.contains(Sensor.TYPE_ORIENTATION));
		// Writes all three flags synchronously and returns only after they are stored, so a read
		// right after this call sees them. The editor is owned by the caller; any other edits
		// pending on it are committed here as well.
		editor.commit();
	}
}
