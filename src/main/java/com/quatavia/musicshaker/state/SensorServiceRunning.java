/*
 * State object used while the sensor service is running. Enabling does nothing, and disabling
 * stops the service through the player using the shared intent action. Loading a preset sends one
 * broadcast per sensor to turn the accelerometer, proximity and sound meter on or off.
 */
package com.quatavia.musicshaker.state;

import android.content.Intent;
import android.util.Log;

import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.presets.SensorMode;

public class SensorServiceRunning implements SensorServiceState {
	
	private SensorMusicPlayer smp; 
	
	public SensorServiceRunning(SensorMusicPlayer smp) {
		Log.d("", "entering SensorServiceRunning state");
		this.smp = smp;
	}
	
	public void enableSensorService() {
		// do nothing
	}
	
	public void disableSensorService() {
		Intent i = new Intent(SENSOR_SERVICE_INTENT);
		smp.stopService(i);
	}
	
	public boolean isServiceRunning() {
		return true;
	}
	

	/**
	 * An unavailable preset is swapped for the helper's preset with ID 3 before the sensors are
	 * toggled.
	 */
	public void loadPreset(SensorMode preset) {
		if (!preset.isAvailable()) 
			preset = smp.getSensorModeHelper().getPresetByID(3); // fall back

		toggleSensorsFromPreset(preset);
		
	}
	

	private void toggleSensorsFromPreset(SensorMode preset) {

		// A null preset sends no broadcasts and only logs an error.
		if (preset != null) {
			// tell sensors to listen / not listen
			
			if (preset.isAccEnabled()) smp.sendBroadcast(new Intent("enable accelerometer"));
			else smp.sendBroadcast(new Intent("disable accelerometer"));
				
			// Each sensor always gets one broadcast, either enable or disable, so every load sets
			// all three sensor states.
			if (preset.isProxEnabled()) smp.sendBroadcast(new Intent("enable proximity"));
			else smp.sendBroadcast(new Intent("disable proximity"));
	
			if (preset.isSoundEnabled()) smp.sendBroadcast(new Intent("enable soundmeter"));
			else smp.sendBroadcast(new Intent("disable soundmeter"));
		} else {
			Log.e("NOT GOOD", "preset not loaded yet");
		}
		
	}

	
	
}
