package com.quatavia.musicshaker.vo;

/**
 * VO implementation for an action which can be executed.
 * The params needed to build the intent are basically the ones described here.
 *
 */
public class Action{
	public String intentAction = "";
	public int labelID = 0;
	public int id = -1;

	/**
	 * A delay above zero makes the action repeatable; zero, the default, means it runs once.
	 */
	public int repeatDelay = 0;

	public final Class<?> service;

	/**
	 * Only set by the constructor that takes an extra; otherwise extraKey stays null.
	 */
	public String extraKey;
	public boolean extraValue;


	public Action(int id, String intentAction, int labelID, Class<?> service){
		this.id = id;
		this.intentAction = intentAction;
		this.labelID = labelID;
		this.service = service;
	}

	public Action(int id, String intentAction, int labelID, Class<?> service, int repeatDelay){
		this(id, intentAction, labelID, service);
		this.repeatDelay = repeatDelay;
	}

	public Action(int id, String intentAction, int labelID, Class<?> service, String extraKey, boolean extraValue){
		this(id, intentAction, labelID,service);
		this.extraKey = extraKey;
		this.extraValue = extraValue;
	}

	@Override
	public String toString(){
		return intentAction;
	}

	public Boolean isRepeatable(){
		return repeatDelay > 0;
	}
}
