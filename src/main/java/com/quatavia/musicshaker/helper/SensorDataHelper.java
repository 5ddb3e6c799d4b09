/*
 * Turns raw accelerometer, sound and proximity readings into app actions. Readings enter through
 * addRawAccValues and addRawProxValue and go to two analyzers. Each analyzer calls back into the
 * listeners built in the constructor, which look up the action mapped to that event for the sensor
 * mode id saved in preferences and broadcast it, unless broadcasting has been turned off.
 * setSensorMode passes the chosen mode to both analyzers, and every accelerometer reading updates
 * whichever seek bars are attached with the parsed forces.
 */
package com.quatavia.musicshaker.helper;

import android.content.Context;
import android.util.Log;

import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.intent.IntentBroadcastHelper;
import com.quatavia.musicshaker.intent.IntentMapping;
import com.quatavia.musicshaker.util.AccelerometerDataAnalyzer;
import com.quatavia.musicshaker.util.CalibrationEventListener;
import com.quatavia.musicshaker.util.ProximityDataAnalyzer;
import com.quatavia.musicshaker.vo.SensorMode;

/**
 * Manages two data analyzers : one for accelerometer data and one for proximity data.
 * It broadcasts intents when an event is found.
 */
public class SensorDataHelper
{
	private final AccelerometerDataAnalyzer accAnalyzer;
	private SensorMode currentSensorMode;
	private final Context mContext;
	/**
	 * When false, the listeners send nothing, so detected gestures are dropped instead of
	 * broadcast.
	 */
	private boolean intentBroadcastEnabled = true;
	private final ProximityDataAnalyzer proxAnalyzer;
	private final CalibrationEventListener calibrationListener = null;
	private int accCalibrationValue = 0;
	private int soundCalibrationValue = 0;
	private boolean calibrationThresholdReached = false;
	
	public SensorDataHelper(Context context){
		mContext = context;

		// Shake events on each axis map to their own event constant, but all three pass the shake
		// requester tag to IntentBroadcastHelper alongside the action.
		accAnalyzer = new AccelerometerDataAnalyzer(new AccelerometerDataAnalyzer.MyAccelerometerEventListener() {

			@Override
			public void onXTresholdReached() {
				if(intentBroadcastEnabled) {
					// The mode id is read from preferences at each event, not taken from
					// currentSensorMode.
					IntentBroadcastHelper.startIntentBroadcast(IntentMapping.getActionForEvent(mContext,IntentMapping.SHAKE_TRESHOLD_X_REACHED,PrefsHelper.getSavedSensorModeId(mContext)),mContext,IntentBroadcastHelper.SHAKE_REQUESTER);
				}
			}

			@Override
			public void onYTresholdReached() {
				if(intentBroadcastEnabled) {
					IntentBroadcastHelper.startIntentBroadcast(IntentMapping.getActionForEvent(mContext,IntentMapping.SHAKE_TRESHOLD_Y_REACHED,PrefsHelper.getSavedSensorModeId(mContext)),mContext,IntentBroadcastHelper.SHAKE_REQUESTER);
				}
			}

			@Override
			public void onZTresholdReached(int accValue, int soundValue) {
				if(intentBroadcastEnabled) { 
					IntentBroadcastHelper.startIntentBroadcast(IntentMapping.getActionForEvent(mContext,IntentMapping.SHAKE_TRESHOLD_Z_REACHED,PrefsHelper.getSavedSensorModeId(mContext)),mContext,IntentBroadcastHelper.SHAKE_REQUESTER);
				}else if(calibrationListener != null && !calibrationThresholdReached) { 
					calibrationThresholdReached = true;
					accCalibrationValue = accValue;
					soundCalibrationValue = soundValue;
				}
			}
			
		});

		// Proximity gestures pass the proximity requester tag; covered and uncovered produce no
		// broadcast.
		proxAnalyzer = new ProximityDataAnalyzer(mContext,currentSensorMode, new ProximityDataAnalyzer.MyProximityEventListener() {

			@Override
			public void onWaveOver() {
				if(intentBroadcastEnabled) { 
					IntentBroadcastHelper.startIntentBroadcast(IntentMapping.getActionForEvent(mContext,IntentMapping.PROXIMITY_WAVE_OVER_SIMPLE,PrefsHelper.getSavedSensorModeId(mContext)),mContext,IntentBroadcastHelper.PROXIMITY_REQUESTER);
				}
			}

			@Override
			public void onCovered() {
			}

			@Override
			public void onUncovered() {
			}

			@Override
			public void onLongStayOver() {
				if(intentBroadcastEnabled) { 
					IntentBroadcastHelper.startIntentBroadcast(IntentMapping.getActionForEvent(mContext,IntentMapping.PROXIMITY_LONG_STAY,PrefsHelper.getSavedSensorModeId(mContext)),mContext,IntentBroadcastHelper.PROXIMITY_REQUESTER);
				}
			}

			@Override
			public void onDoubleWaveOver() {
				if(intentBroadcastEnabled) {
					IntentBroadcastHelper.startIntentBroadcast(IntentMapping.getActionForEvent(mContext,IntentMapping.PROXIMITY_WAVE_OVER_DOUBLE,PrefsHelper.getSavedSensorModeId(mContext)),mContext,IntentBroadcastHelper.PROXIMITY_REQUESTER);
				}
			}

		});
	}
	
	// Returns true when the given mode is the one already set
	public boolean setSensorMode(SensorMode preset) {
		Log.d("SensorDataHelper","load ->"+preset);
		// Compares references, so an equal but distinct SensorMode object counts as a new mode;
		// the preset is pushed to both analyzers either way.
		boolean sameMode = currentSensorMode == preset;
		currentSensorMode = preset;
		proxAnalyzer.setPreset(preset);
		accAnalyzer.setPreset(preset);
		return sameMode;
	}
	
	public void addRawAccValues(float[] accValues,int sound){
		// Only three-axis samples are analyzed; any other length is logged and ignored.
		if(accValues.length == 3) {
			// A sample is skipped when all three axes are zero or the sound level is zero, so such
			// readings never reach the analyzer or the seek bars.
			if ((accValues[0] != 0 || accValues[1] != 0 || accValues[2] != 0)
					&& sound != 0) {
				// Indices 0 to 2 of the returned array drive the x, y and z seek bars below.
				int[] parsedForces = accAnalyzer.addValues(accValues, sound);
				
				if(calibrationThresholdReached) {
					boolean higherCalibrationValues = false;
					
					if(parsedForces[2] > accCalibrationValue) {
						accCalibrationValue = parsedForces[2];
						higherCalibrationValues = true;
					}
					
					if(parsedForces[3] > soundCalibrationValue) {
						soundCalibrationValue = parsedForces[3];
						higherCalibrationValues = true;
					}
					
					if(!higherCalibrationValues && calibrationListener != null ) {
						calibrationListener.onCalibrationSet(accCalibrationValue, soundCalibrationValue); 
						accCalibrationValue = 0;
						soundCalibrationValue = 0;
						calibrationThresholdReached = false;
					}
				}

				// Each bar can be attached or removed at any time, so each is null-checked. The
				// sound bar shows the raw sound value passed in, not a parsed one.
				if(accXSeekbar != null) {
					accXSeekbar.setParsedSecondaryProgress(Math.round(parsedForces[0]));
				}
				if(accYSeekbar != null) {
					accYSeekbar.setParsedSecondaryProgress(Math.round(parsedForces[1]));
				}
				if(accZSeekbar != null) {
					accZSeekbar.setParsedSecondaryProgress(Math.round(parsedForces[2]));
				}
				if(soundSeekbar != null)
				{
					soundSeekbar.setParsedSecondaryProgress(Math.round(sound));
				}
			}
		}else{
			Log.e("Sensor Data","weird accelerometer datas");
		}
	}
	
	/**
	 * Proximity readings are passed through as is; detection is left to the analyzer, which fires
	 * the listeners above.
	 */
	public void addRawProxValue(float value){
		proxAnalyzer.addValues(value);
	}


	private ZguiSeekBar accXSeekbar;

	private ZguiSeekBar accYSeekbar;

	private ZguiSeekBar accZSeekbar;

	private ZguiSeekBar soundSeekbar;

	public void setAccXSeekbar(ZguiSeekBar accXSeekbar) {
		this.accXSeekbar = accXSeekbar;
	}

	public void setAccYSeekbar(ZguiSeekBar accYSeekbar) {
		this.accYSeekbar = accYSeekbar;
	}

	public void setAccZSeekbar(ZguiSeekBar accZSeekbar) {
		this.accZSeekbar = accZSeekbar;
	}

	public void setSoundSeekbar(ZguiSeekBar soundSeekbar) {
		this.soundSeekbar = soundSeekbar;
	}
	
	/**
	 * Clearing the bars lets readings keep flowing to the analyzers without any UI updates.
	 */
	public void removeAllSeekbars() {
		accXSeekbar = null;
		accYSeekbar = null;
		accZSeekbar = null;
		soundSeekbar = null;
	}

	public AccelerometerDataAnalyzer getAccAnalyzer() {
		return accAnalyzer;
	}

	public boolean isIntentBroadcastEnabled() {
		return intentBroadcastEnabled;
	}

	/**
	 * Turning this off stops every broadcast from both analyzers' listeners, while readings still
	 * update the seek bars.
	 */
	public void setIntentBroadcastEnabled(boolean intentBroadcastEnabled) {
		this.intentBroadcastEnabled = intentBroadcastEnabled;
	}
}
