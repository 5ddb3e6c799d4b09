/*
 * Holds the settings of one sensor mode: which sensors are on, per-axis and sound sensitivities,
 * proximity timings, and which action ID each detected event triggers. The id given to the
 * constructor is fixed and drives ordering, the readable name and the in-app billing ID, while
 * every other field is set through plain setters after construction. Event-to-action lookup goes
 * through getActionIDForEventID, whose mapping the action setters fill in.
 */
package com.quatavia.musicshaker.vo;

import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.intent.IntentMapping;
import com.quatavia.musicshaker.util.AccelerometerDataAnalyzer;

public class SensorMode implements Comparable<SensorMode>{

	private int labelID = -1;
	private int helpTextID = -1;
	private int drawableEnabledID = -1;
	private int drawableDisabledID = -1;
	

	private int id = -1;

	private boolean accEnabled;
	private boolean proxEnabled;
	private boolean soundEnabled;

	private int xSensitivity;
	private int ySensitivity;
	private int zSensitivity;
	
	private int soundSensitivity;

	private int longStayDurationProx;
	private int doubleWaveSpeed;
	private int accActiveAnalysisDuration;

	private int actionIDForAccX;
	private int actionIDForAccY;
	private int actionIDForAccZ;

	private int actionIDForProxSimple;
	private int actionIDForProxDouble;
	private int actionIDForProxLong;

	private boolean isAvailable;

	/**
	 * Every sensor starts disabled and the mode starts available; setSoundEnabled returns its
	 * argument, which lets one chained assignment clear all three enable flags.
	 * longStayDurationProx and doubleWaveSpeed stay at 0 until their setters run.
	 */
	public SensorMode(int id){
		this.id = id; // Essential since it'll be used as identifier later on
		
		//Default parameters
		accEnabled = proxEnabled = 	setSoundEnabled(false);
		isAvailable=true;
		// All three axes start disabled.
		zSensitivity = ySensitivity = xSensitivity = AccelerometerDataAnalyzer.ACC_DISABLED_AXIS_SENSITIVITY_VALUE;
		soundSensitivity=0;

		// Default mapping: simple wave and all three shake axes trigger action 0, double wave
		// action 1, long stay action 2.
		actionIDForProxSimple=0;
		actionIDForAccZ= 0;
		actionIDForAccY = 0;
		actionIDForAccX = 0;
		actionIDForProxDouble = 1;
		actionIDForProxLong = 2;	

		accActiveAnalysisDuration = 60;


	}

	public void setAccEnabled(boolean isAccEnabled){
		this.accEnabled = isAccEnabled;
	}
	public boolean isAccEnabled(){
		return accEnabled;
	}
	public void setProxEnabled(boolean isProxEnabled){
		this.proxEnabled = isProxEnabled;
	}
	public boolean isProxEnabled(){
		return proxEnabled;	
	}
	public boolean isSoundEnabled(){
		return soundEnabled;
	}
	public boolean setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		return soundEnabled;
	}
	
	public void setxSensitivity(int xSensitivity) {
		this.xSensitivity = xSensitivity;
	}
	public int getxSensitivity() {
		return xSensitivity;
	}
	public void setySensitivity(int ySensitivity) {
		this.ySensitivity = ySensitivity;
	}
	public int getySensitivity() {
		return ySensitivity;
	}
	public void setzSensitivity(int zSensitivity) {
		this.zSensitivity = zSensitivity;
	}
	public int getzSensitivity() {
		return zSensitivity;
	}

	public int getSoundSensitivity(){
		return soundSensitivity;
	}
	public void setSoundSensitivity(int s){
		soundSensitivity = s;
	}

	public void setLongStayDurationProx(int longStayDurationProx) {
		this.longStayDurationProx = longStayDurationProx;
	}
	public int getLongStayDurationProx() {
		return longStayDurationProx;
	}
	public void setDoubleWaveSpeed(int doubleWaveSpeed) {
		this.doubleWaveSpeed = doubleWaveSpeed;
	}
	public int getDoubleWaveSpeed() {
		return doubleWaveSpeed;
	}
	
	
	public void setDrawableEnabledID(int drawableID){
		drawableEnabledID = drawableID;
	}
	public int getDrawableEnabledID(){
		return drawableEnabledID;
	}
	public void setDrawableDisabledID(int drawableID){
		drawableDisabledID = drawableID;
	}
	public int getDrawableDisabledID(){
		return drawableDisabledID;
	}

		
	/**
	 * Orders modes by ascending id using the difference of ids; for ids 2 and 4 the result is -2,
	 * so mode 2 sorts first.
	 */
	@Override
	public int compareTo(SensorMode another) {
		return this.id - another.id;
	}

	public int getId(){
		return id;
	}

	public void setLabelID(int id){
		labelID = id;
	}
	public int getLabelID(){
		return labelID;
	}

	public void setHelpTextID(int id){
		helpTextID = id;
	}

	public int getHelpTextID(){
		return helpTextID;
	}

	/**
	 * Returns the action configured for a shake or proximity event; any other event ID yields -1.
	 * For example, PROXIMITY_LONG_STAY on a freshly built mode returns 2.
	 */
	public int getActionIDForEventID(int eventID){
		int actionID = -1;
		switch (eventID){
			case IntentMapping.SHAKE_TRESHOLD_X_REACHED:
				actionID = actionIDForAccX;
			break;
			case IntentMapping.SHAKE_TRESHOLD_Y_REACHED:
				actionID = actionIDForAccY;
			break;
			case IntentMapping.SHAKE_TRESHOLD_Z_REACHED:
				actionID = actionIDForAccZ;
			break;
			case IntentMapping.PROXIMITY_WAVE_OVER_SIMPLE:
				actionID = actionIDForProxSimple;
			break;
			case IntentMapping.PROXIMITY_LONG_STAY:
				actionID = actionIDForProxLong;
			break;
			case IntentMapping.PROXIMITY_WAVE_OVER_DOUBLE:
				actionID = actionIDForProxDouble;
			break;
			
		}
		return actionID;
	}


	/**
	 * Each action setter ignores -1, so passing the not-found result of getActionIDForEventID
	 * leaves the current mapping in place.
	 */
	public void setActionIDForAccX(int actionID){
		if(actionID != -1)
			actionIDForAccX = actionID;		
	}

	public void setActionIDForAccY(int actionID){
		if(actionID!= -1)
			actionIDForAccY = actionID;		
	}

	public void setActionIDForAccZ(int actionID){
		if(actionID != -1)
			actionIDForAccZ = actionID;		
	}

	public void setActionIDForProxSimple(int actionID){
		if(actionID != -1)
			actionIDForProxSimple = actionID;		
	}
	public void setActionIDForProxDouble(int actionID){
		if(actionID != -1)
			actionIDForProxDouble = actionID;	
	}

	public void setActionIDForProxLong(int actionID){
		if(actionID != -1)
			actionIDForProxLong = actionID;	
	}

	public int getAccActiveAnalysisDuration() {
		return accActiveAnalysisDuration;
	}


	public void setAccActiveAnalysisDuration(int accActiveAnalysisDuration) {
		this.accActiveAnalysisDuration = accActiveAnalysisDuration;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	/**
	 * Returns null for any id other than the four SensorModeHelper mode constants.
	 */
	public String getReadableName(){
		switch(id){
			case SensorModeHelper.SENSOR_MODE_WAVEOVER_ID:
				return "wave_over";
			case SensorModeHelper.SENSOR_MODE_POCKET_ID:
				return "pocket";
			case SensorModeHelper.SENSOR_MODE_HAMMER_ID:
				return "hammer";
			case SensorModeHelper.SENSOR_MODE_CUSTOM_ID:
				return "custom";
		}
		return null;
	}
	
	/**
	 * Matches the literal ids 1 to 4 rather than the helper constants; any other id leaves the
	 * result as the empty string.
	 */
	public String getInAppBillingID(){
		String res="";
		switch(id){
			case 1:
				res = "sm_wave_over";
				break;
			case 2:
				res = "sm_pocket";
				break;
			case 3:
				res = "sm_hammer";
				break;
			case 4:
				res = "sm_custom";
				break;
		}
		return res;
	}
	/**
	 * Produces text such as id:2, prox(true), acc(false):{x;y;z;sound}, with the three axis
	 * sensitivities followed by the sound sensitivity.
	 */
	@Override
	public String toString(){
		return "id:"+id+", prox("+proxEnabled+"), acc("+accEnabled+"):{"+xSensitivity+";"+ySensitivity+";"+zSensitivity+";"+soundSensitivity+"}";		
	}



}
