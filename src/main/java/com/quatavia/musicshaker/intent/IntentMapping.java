/*
 * Resolves which user-mappable action a sensor event triggers in a preset, and saves custom
 * event-to-action choices. Event codes are the shake axis values 10 to 12 and the proximity
 * gesture values 20 to 22. getActionForEvent asks SensorModeHelper for the preset, reads the
 * action ID bound to the event, and turns it into an Action through UserMappableAction.
 */
package com.quatavia.musicshaker.intent;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.vo.Action;

public class IntentMapping {

	public static final int SHAKE_TRESHOLD_X_REACHED = 10;
	public static final int SHAKE_TRESHOLD_Y_REACHED = 11;
	public static final int SHAKE_TRESHOLD_Z_REACHED = 12;

	public static final int PROXIMITY_WAVE_OVER_SIMPLE = 20;
	public static final int PROXIMITY_WAVE_OVER_DOUBLE = 22;
	public static final int PROXIMITY_LONG_STAY = 21;

	/**
	 * Get the action mapped to an event in the given preset
	 * 
	 * @return the Action
	 */
	public static Action getActionForEvent(final Context ctxt, final int eventID, final int presetID) {
		final int actionID = SensorModeHelper.getInstance(ctxt).getPresetByID(presetID).getActionIDForEventID(eventID);
		// An action ID outside 0 to 5 makes getActionById throw an Error rather than return null.
		return UserMappableAction.getActionById(actionID);
	}

	public static void setCustomModeActionForEvent(final SharedPreferences.Editor prefEditor, final int eventID, final int actionID) {
		// One int per event, keyed by its code: event 21 is saved as "event_21" holding the chosen
		// action ID.
		prefEditor.putInt("event_" + eventID, actionID);
		prefEditor.apply();
	}

	/**
	 * Returns the default action for custom mode depending on wich event is calling this
	 */
	@SuppressWarnings("unused")
	private static Action getDefaultActionForEvent(int event) {

		Action a = null;

		// The case labels are the literal values of the event constants above; an event with no
		// case returns null.
		switch(event) {
		case 10 :
			a = UserMappableAction.getActionById(UserMappableAction.DO_NEXT_TRACK_ID);
			break;
		case 11 :
			a = UserMappableAction.getActionById(UserMappableAction.DO_NEXT_TRACK_ID);
			break;
		case 12 :
			a = UserMappableAction.getActionById(UserMappableAction.DO_NEXT_TRACK_ID);
			break;
		case 20 :
			a = UserMappableAction.getActionById(UserMappableAction.DO_NEXT_TRACK_ID);
			break;
		case 21 :
			a = UserMappableAction.getActionById(UserMappableAction.DO_PLAY_PAUSE_ID);
			break;
		case 22 :
			a = UserMappableAction.getActionById(UserMappableAction.DO_PREV_TRACK_ID);
			break;
		}

		return a;
	}
}
