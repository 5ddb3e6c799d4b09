package com.quatavia.musicshaker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.intent.IntentBroadcastHelper;
import com.quatavia.musicshaker.vo.SensorMode;

import java.util.Date;

/**
 * Analyses the proximity data to interprete a few scenarios: wave over,
 * double wave over, long stay.
 * 
 * NOTE: the adjective "covered"/"uncovered" is used instead of near/far as some proximity sensor are not showing a value
 * equal to their maximum range when the phone is not covered, but zero instead, hence the change of naming. "Covered" means
 * a value smaller than what we consider the "uncovered value".
 * 
 */
public class ProximityDataAnalyzer {

	public static interface MyProximityEventListener {
		public abstract void onCovered();
		public abstract void onUncovered();
		public abstract void onWaveOver();
		public abstract void onDoubleWaveOver();
		public abstract void onLongStayOver();
	}

	/** Whether the last value read by the proximity sensor was considered covered or not */
	private boolean wasCovered = false;

	/** Records the time of the last uncovering of the sensor */
	private long lastUncoveredTime = 0L;

	/** Records the time of the last covering of the sensor */
	private long lastCoveredTime = 0L;

	/** Records whether the last motion made was a double wave over or not */
	private boolean lastWasDouble = false;

	private int currentStatus = STATUS_NOT_SURE;	// No analysis done yet at start, so no state

	private final Context mContext;
	private final Handler lsHandler;
	private final Runnable longStayRunnable, simpleWaveOverRunnable, doubleWaveOverRunnable;
	private final MyProximityEventListener listener;
	private SensorMode currentPreset;
	private float unCoveredProximityValue;
	
	/** Unknown proximity covered state */
	private static final int STATUS_NOT_SURE = 0;
	
	/** Returned when the object monitored is considered to be covered by the proximity sensor */
	public static final int STATUS_COVERED = 1;
	
	/** Returned when the object monitored is considered to be too far according to the proximity sensor */
	private static final int STATUS_UNCOVERED = 2;

	public ProximityDataAnalyzer(Context ctxt, SensorMode currentPreset, MyProximityEventListener listener){
		this.listener = listener;
		this.mContext = ctxt;
		this.currentPreset = currentPreset;
		lsHandler = new Handler();

		unCoveredProximityValue = PrefsHelper.getModeProxUncoveredValue(mContext);// Initialize it with the last known greatest value read


		longStayRunnable = new Runnable() {	public void run() { ProximityDataAnalyzer.this.listener.onLongStayOver(); }	};
		simpleWaveOverRunnable = new Runnable() {	public void run() { ProximityDataAnalyzer.this.listener.onWaveOver(); }	};		
		doubleWaveOverRunnable= new Runnable() {	public void run() { ProximityDataAnalyzer.this.listener.onDoubleWaveOver(); }	};

	}
	
	/**
	 * Uses preset 1 and a listener that ignores every event, so only the status and the saved
	 * uncovered value come of it.
	 */
	public ProximityDataAnalyzer(SensorMusicPlayer smp){
		this(smp, new SensorMode(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID), new MyProximityEventListener() {			
			public void onWaveOver() {}			
			public void onUncovered() {}			
			public void onLongStayOver() {}			
			public void onDoubleWaveOver() {}			
			public void onCovered() {}
		});
	}

	public void setPreset(SensorMode currentPreset){
		this.currentPreset = currentPreset;

	}

	/**
	 * Called once per proximity reading; each call resets the status, so getStatus reflects only
	 * this reading and stays STATUS_NOT_SURE when the value neither covers nor uncovers.
	 */
	public void addValues(float value){
		currentStatus=STATUS_NOT_SURE;
		// Update the max value read, and save it. It is used as the "uncovered" value in order to determine the cover states
		// It MUST BE done before doing anything else
		if(value > unCoveredProximityValue){
			unCoveredProximityValue = value;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			PrefsHelper.setModeProxUncoveredValue(editor, value);
			editor.apply();
			
		}
		
		// Any value below the greatest value seen counts as covered, so a sensor reporting 0 when
		// free reads as covered until a larger value has been seen.
		if(value < unCoveredProximityValue){	// cover the sensor
			currentStatus=STATUS_COVERED;
			listener.onCovered();
			
			lastCoveredTime = (new Date()).getTime();

			// Pending long stay and single wave callbacks are cancelled first, so a new cover
			// within the double wave window can still turn a pending single wave into a double.
			lsHandler.removeCallbacks(longStayRunnable);
			lsHandler.removeCallbacks(simpleWaveOverRunnable);

			// A cover arriving sooner than getDoubleWaveSpeed milliseconds after the last uncover
			// is a double wave: uncovered at 1000 and covered at 1300 with a speed of 500 gives
			// 300 < 500.
			if(currentPreset != null && lastCoveredTime - lastUncoveredTime < currentPreset.getDoubleWaveSpeed()){
				if(currentPreset.isProxEnabled())
					doubleWaveOverRunnable.run();
				// Set even when proximity is disabled, so the next uncover never schedules a
				// single wave for the second pass of a double.
				lastWasDouble = true;
			}
			else if(currentPreset != null && currentPreset.isProxEnabled()){
				// The long stay fires only if no uncover removes it within getLongStayDurationProx
				// milliseconds.
				lsHandler.postDelayed(longStayRunnable, currentPreset.getLongStayDurationProx());
			}
			wasCovered = true;

		}
		else if(wasCovered){	//uncover the sensor
			currentStatus = STATUS_UNCOVERED;
			listener.onUncovered();

			lsHandler.removeCallbacks(longStayRunnable);
			lastUncoveredTime = (new Date()).getTime();
			wasCovered = false;
			// A short cover schedules a single wave after getDoubleWaveSpeed milliseconds, leaving
			// time for a second cover to cancel it; covers that lasted the long stay time give no
			// wave.
			if(currentPreset != null && !lastWasDouble && lastUncoveredTime - lastCoveredTime < currentPreset.getLongStayDurationProx() && currentPreset.isProxEnabled())
				lsHandler.postDelayed(simpleWaveOverRunnable, currentPreset.getDoubleWaveSpeed());

			// Cleared after every uncover, so only the one uncover following a double wave is
			// skipped.
			lastWasDouble = false;
			IntentBroadcastHelper.stopAllBroadcastsFromRequester(IntentBroadcastHelper.PROXIMITY_REQUESTER);

		}
	}
	
	public int getStatus(){
		Log.d("", "status : "+currentStatus);
		return currentStatus;
		
	}
}
