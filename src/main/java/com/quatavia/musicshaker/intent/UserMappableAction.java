/*
 * Defines the fixed set of actions a user can bind to a sensor event and looks them up by ID or by
 * intent action. The Action constants are placed into a lazily built array at the index equal to
 * their ID, so an ID doubles as its array position.
 */
package com.quatavia.musicshaker.intent;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.vo.Action;

public class UserMappableAction {
	
	/**
	 * These are the mapping id (corresponding to the position in the array)
	 */
	public static final int DO_NEXT_TRACK_ID = 0;
	public static final int DO_PREV_TRACK_ID = 1;
	public static final int DO_PLAY_PAUSE_ID = 2;
	/**
	 * IDs must stay distinct and below TOTAL_NUMBER_OF_ACTION, since each one is used directly as
	 * an array index.
	 */
	private static final int DO_LOWER_MUSIC_VOLUME_ID = 3;
	private static final int DO_RAISE_MUSIC_VOLUME_ID = 4;
	private static final int DO_NOTHING_ID = 5;

	/**
	 * Number of actions the user can map
	 */
	private static final int TOTAL_NUMBER_OF_ACTION = 6;

	private static final Action DO_NEXT_TRACK = new Action(DO_NEXT_TRACK_ID, TracklistService.DO_PLAYBACK_NEXT, R.string.action_next_label, null, TracklistService.NEXT_CAN_BE_UNPAUSE_KEY, true);
	private static final Action DO_PREV_TRACK = new Action(DO_PREV_TRACK_ID, TracklistService.DO_PLAYBACK_PREVIOUS, R.string.action_prev_label, null);
	private static final Action DO_PLAY_PAUSE = new Action(DO_PLAY_PAUSE_ID, MusicPlayerService.START_ACTION_DO_PLAYBACK_PAUSE_UNPAUSE, R.string.action_playpause_label, MusicPlayerService.class);
	private static final Action DO_LOWER_MUSIC_VOLUME = new Action(DO_LOWER_MUSIC_VOLUME_ID, MyIntentAction.DO_LOWER_STREAM_VOLUME, R.string.action_volumeminus_label, null, 300);
	private static final Action DO_RAISE_MUSIC_VOLUME = new Action(DO_RAISE_MUSIC_VOLUME_ID, MyIntentAction.DO_RAISE_STREAM_VOLUME, R.string.action_volumeplus_label, null, 300);
	private static final Action DO_NOTHING = new Action(DO_NOTHING_ID, "", R.string.action_nothing_label, null);

	private static Action[] actions;

	public static Action getActionById(int id) {
		try {
			// Any ID below 0 or from 6 up, such as 6, falls outside the array and is turned into
			// an Error with the ID in its message.
			return getMappableActions()[id];
		}
		catch(IndexOutOfBoundsException e) {
			throw new Error("invalid action ID : " + id);
		}
	}

	public static Action[] getMappableActions() {

		if(actions == null) {

			// Built on first call and reused afterwards; the insert order below does not matter
			// because each action lands at its own ID.
			actions = new Action[TOTAL_NUMBER_OF_ACTION];

			insertAction(DO_NEXT_TRACK);
			insertAction(DO_PREV_TRACK);
			insertAction(DO_PLAY_PAUSE);
			insertAction(DO_LOWER_MUSIC_VOLUME);
			insertAction(DO_RAISE_MUSIC_VOLUME);
			insertAction(DO_NOTHING);
		}

		return actions;
	}

	/**
	 * Linear scan that returns the first action whose intent action equals the given string, or
	 * null when none matches.
	 */
	public static Action getActionByIntent(String intent) {
		Action a = null;
		Action[] as = getMappableActions();
		for(int i=0; i < as.length; i++) {
			if(as[i].intentAction.equals(intent)) {
				a = as[i];
				break;
			}
		}
		return a;
	}

	/**
	 * Get the position in the array matching the actionID
	 */
	public static int getActionPosition(int actionID) {

		int i;

		// Since insertAction stores each action at its ID, this returns actionID itself for 0 to 5
		// and -1 for any other value.
		for(i=0; i < getMappableActions().length; i++) {
			Action a = getMappableActions()[i];
			if(a.id == actionID) {
				return i;
			}
		}

		return -1;
	}

	private static void insertAction(Action action) {
		actions[action.id] = action;
	}
}
