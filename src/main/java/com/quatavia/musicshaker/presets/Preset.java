/*
 * Holds one sensor mode's settings: which of the proximity, accelerometer and sound inputs are on,
 * the per-axis and sound thresholds, the action mapped to each sensor event, and resource IDs for
 * its label, help text and picture. Instances are built with defaults and then filled through the
 * setters, and getActionIDForEventID turns numeric event codes into the stored action IDs.
 */
package com.quatavia.musicshaker.presets;

public class Preset implements Comparable<Preset> {

	public Preset(int id) {
		this.id = id;
		// setSoundEnabled returns the value it stores, so this one chained assignment turns sound,
		// accelerometer and proximity all off.
		proxEnabled = accEnabled = setSoundEnabled(false);
		isAvailable = true;
		// Each axis starts at 9999 until a preset sets its own threshold.
		zSensitivity = 9999;
		ySensitivity = 9999;
		xSensitivity = 9999;
		soundSensitivity = 0;
		actionIDForProxShort = 0;
		actionIDForAccZ = 0;
		actionIDForAccY = 0;
		actionIDForAccX = 0;
		// Long proximity stays map to action 2 by default, while every other event maps to 0; a
		// mapping setter given -1 leaves these defaults in place.
		actionIDForProxLong = 2;
		accActiveAnalysisDuration=60;
	}

	public void setAccEnabled(boolean accEnabled) {
		this.accEnabled = accEnabled;
	}

	public boolean isAccEnabled() {
		return accEnabled;
	}

	public void setProxEnabled(boolean proxEnabled) {
		this.proxEnabled = proxEnabled;
	}

	public boolean isProxEnabled() {
		return proxEnabled;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public boolean setSoundEnabled(boolean soundEnabled) {
		return this.soundEnabled = soundEnabled;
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

	public int getSoundSensitivity() {
		return soundSensitivity;
	}

	public void setSoundSensitivity(int soundSensitivity) {
		this.soundSensitivity = soundSensitivity;
	}

	public void setLongStayDurationProx(int longStayDurationProx) {
		this.longStayDurationProx = longStayDurationProx;
	}

	public int getLongStayDurationProx() {
		return longStayDurationProx;
	}

	public void setDrawableID(int drawableID) {
		this.drawableID = drawableID;
	}

	public int getDrawableID() {
		return drawableID;
	}
	/**
	 * Orders presets by ascending id: comparing id 2 with id 4 yields -2, so id 2 sorts first.
	 */
	public int compareTo(Preset another) {
		return (id - another.id);
	}

	public int getId() {
		return id;
	}

	public void setLabelID(int labelID) {
		this.labelID = labelID;
	}

	public int getLabelID() {
		return labelID;
	}

	public void setHelpTextID(int helpTextID) {
		this.helpTextID = helpTextID;
	}

	public int getHelpTextID() {
		return helpTextID;
	}
	// Returns the action mapped to the given sensor event, or -1 if unknown.
	public int getActionIDForEventID(int eventID){
		// Codes 20 and 21 are the short and long proximity events, and 10 to 12 are the X, Y and Z
		// accelerometer events; PresetHelper reads the custom mapping from preferences named
		// event_ plus these same codes.
		switch(eventID){
		case 20:
			return actionIDForProxShort;
		case 21:
			return actionIDForProxLong;
		case 10:
			return actionIDForAccX;
		case 11:
			return actionIDForAccY;
		case 12:
			return actionIDForAccZ;
		default:
			return -1;
		}
	}
	
	public void setActionIDForAccX(int actionID){
		// -1 means no mapping was stored, so the current action (0 from the constructor unless set
		// before) is kept; the other four mapping setters follow the same rule.
		if (actionID != -1){
			actionIDForAccX = actionID;
		}
	}
	public void setActionIDForAccY(int actionID){
		if (actionID != -1){
			actionIDForAccY = actionID;
		}
	}
	public void setActionIDForAccZ(int actionID){
		if (actionID != -1){
			actionIDForAccZ = actionID;
		}
	}
	public void setActionIDForProxShort(int actionID){
		if (actionID != -1){
			actionIDForProxShort = actionID;
		}
	}
	public void setActionIDForProxLong(int actionID){
		if (actionID != -1){
			actionIDForProxLong = actionID;
		}
	}

	
	/* Acc Acquisition Specific */
	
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
	 * Summarises only the id, the sensor switches and the four thresholds; labels, actions and
	 * durations are left out.
	 */
	public String toString(){
		return "id:" + id + ", prox(" +proxEnabled + "), acc("+accEnabled+"):{"+xSensitivity+";"+ySensitivity+";"+zSensitivity+";"+soundSensitivity+"}";
	}

	private int id = -1;
	private boolean soundEnabled;
	private boolean accEnabled;
	private boolean proxEnabled;
	private int zSensitivity;
	private int ySensitivity;
	private int xSensitivity;
	private int soundSensitivity;
	private int longStayDurationProx;
	/**
	 * Resource IDs stay -1 until a setter assigns one.
	 */
	private int labelID = -1;
	private int helpTextID = -1;
	private int drawableID = -1;
	/* Mapping */
	private int actionIDForProxShort;
	private int actionIDForAccZ;
	private int actionIDForAccY;
	private int actionIDForAccX;	
	private int actionIDForProxLong;
	private boolean isAvailable;
	/* Acc Acquisition Specific */
	private int accActiveAnalysisDuration;

}
