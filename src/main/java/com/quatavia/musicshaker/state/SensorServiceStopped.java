/*
 * State object used while the sensor service is stopped. Enabling starts the service with the
 * shared intent action, and disabling does nothing. Loading a preset starts the service, then
 * posts a delayed task that passes the preset to the application's sensor data helper.
 */
package com.quatavia.musicshaker.state;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.presets.SensorMode;

public class SensorServiceStopped implements SensorServiceState {
	
	private Context mContext;
	private Handler loadPresetHandler;
	private Runnable loadPresetRunnable;
	/**
	 * Delay in milliseconds, as postDelayed expects.
	 */
	private final int timeBeforeRetryLoad = 200;

	public SensorServiceStopped(Context context) {
		Log.d("", "entering SensorServiceStopped state");
		mContext = context;
	}
	
	public void enableSensorService() {
		Intent i = new Intent(SENSOR_SERVICE_INTENT);
		mContext.startService(i);
	}
	
	public void disableSensorService() {
		// do nothing
	}
	
	public boolean isServiceRunning() {
		return false;
	}
	
	public void loadPreset(final SensorMode preset) {
		
		// A preset with ID 0 is ignored, so the service is neither started nor loaded.
		if (preset.getId() != 0) {

			// The Handler binds to the calling thread's Looper, so the load runs on that thread.
			loadPresetHandler = new Handler();
			loadPresetRunnable = new Runnable() { 

			     public void run() {  
			    	 // The application context is cast to reach the data helper, about 200 ms
			    	 // after the start request.
			    	 SensorMusicPlayer smp = (SensorMusicPlayer) mContext.getApplicationContext();
			    	 smp.getSensorDataHelper().loadPreset(preset);
			     } 
			};	
		
			Log.d("", "try to load preset while service is stopped");
			
			enableSensorService();
		
			// give the service time to start before loading the preset
			loadPresetHandler.postDelayed(loadPresetRunnable, timeBeforeRetryLoad); 
		
		}
		
	}
}
