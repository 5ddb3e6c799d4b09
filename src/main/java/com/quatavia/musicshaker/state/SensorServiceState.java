/*
 * Contract shared by the running and stopped states of the sensor service, including the intent
 * action both use to start or stop it.
 */
package com.quatavia.musicshaker.state;

import com.quatavia.musicshaker.presets.SensorMode;

public interface SensorServiceState {
	
	String SENSOR_SERVICE_INTENT = "com.quatavia.musicshaker.service.SensorService";
	
	public void enableSensorService();
	
	public void disableSensorService();
	
	public boolean isServiceRunning();
	
	public void loadPreset(SensorMode preset);
}
