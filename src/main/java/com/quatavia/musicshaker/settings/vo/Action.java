/*
 * Holds one action a user can pick: its id, the intent action string it fires, a label ID and an
 * optional repeat delay; toString returns only the intent action.
 */
package com.quatavia.musicshaker.settings.vo;

public class Action {
	
	public String intentAction = "";
	public int labelID = 0;
	public int id = -1;
	
	public int repeatDelay = 0; // if = 0, no auto-repeat
	
	public Action(int id, String intentAction, int labelID) {
		this.id = id;
		this.intentAction = intentAction;
		this.labelID = labelID;
	}
	
	public Action(int id, String intentAction, int labelID, int repeatDelay) {
		this.id = id;
		this.intentAction = intentAction;
		this.labelID = labelID;
		this.repeatDelay = repeatDelay;
	}
	
	@Override
	public String toString() {
		 return this.intentAction;
	}
	
	/**
	 * Repeat is on only for a positive delay, so a delay of 0 or below means no auto-repeat.
	 */
	public Boolean isRepeatable() {
		return (repeatDelay > 0) ? true : false;
	}

}
