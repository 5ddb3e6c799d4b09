package com.quatavia.musicshaker.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quatavia.musicshaker.vo.Action;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps at most one repeating broadcast per Action in a static map, so every caller shares one
 * schedule for the same action.
 */
public class IntentBroadcastHelper {

	private static final String TAG = "IntentBroadcastHelper";

	public static final String SHAKE_REQUESTER = "shake";
	public static final String PROXIMITY_REQUESTER = "proximity";
	public static final String OTHER_REQUESTER = "other";

	/**
	 * Keyed by Action; an entry stays until it is stopped by one of the stop methods, so a
	 * repeatable action can't be scheduled twice.
	 */
	private static final HashMap<Action, PendingAction> pendingActionMap = new HashMap<>();

	/**
	 * broadcast an action if <br/>
	 * - it isn't repeatable or <br/>
	 * - it is and still not registered 
	 * 
	 * @return the scheduled PendingAction that has to be stopped later, or null if the action was sent only once
	 */
	public static PendingAction startIntentBroadcast(Action action, Context c, String requester) {

		PendingAction pa = null;

		// if action is repeatable and has not already been scheduled yet and caller is not strict, we schedule it
		// else we broadcast/start it only once
		if(action.isRepeatable() && pendingActionMap.get(action) == null && !requester.equals(SHAKE_REQUESTER)) {

			// The Handler binds to the calling thread's Looper, so this must be called from a
			// thread that has one.
			Handler mHandler = new Handler();

			class IntentBroadcastTask implements Runnable {

				Context c;
				Action action;
				int delay;
				Handler mHandler;

				IntentBroadcastTask(Handler mHandler, Action action, Context c, int delay) {
					this.c = c;
					this.action = action;
					this.delay = delay;
					this.mHandler = mHandler;
					// Running from the constructor sends the first intent at once and posts the
					// next, so the first repeat comes after one delay.
					this.run();
				}

				/**
				 * Each run re-posts itself, so the task keeps firing every delay ms until
				 * removeCallbacks is called with this same instance.
				 */
				@Override
				public void run() {

					// kill previous one
					mHandler.removeCallbacks(this);
					// launch new one
					mHandler.postDelayed(this, delay);

					if(action.service == null) {
						c.sendBroadcast(IntentBroadcastHelper.getIntentFromAction(action, c));
					}
					else {
						c.startService(IntentBroadcastHelper.getIntentFromAction(action, c));
					}
				}

			}

			Runnable task = new IntentBroadcastTask(mHandler, action, c, action.repeatDelay);
			pa = new PendingAction(action, mHandler, task, requester);
			pendingActionMap.put(action, pa);
		}
		else {
			// Shake requesters, non-repeatable actions and actions already scheduled all fall here
			// and fire exactly once, returning null.
			if(action.service == null) {
				c.sendBroadcast(getIntentFromAction(action, c));
			}
			else {
				c.startService(getIntentFromAction(action, c));
			}
		}

		return pa;
	}

	private static Intent getIntentFromAction(Action action, Context c) {
		Intent intent;
		if(action.service == null) {
			intent = new Intent(action.intentAction);
			if(action.extraKey != null) intent.putExtra(action.extraKey, action.extraValue);
		}
		else {
			// With a service class the intent is explicit and goes to startService; without one it
			// is an implicit broadcast.
			intent = new Intent(action.intentAction, null, c, action.service);
			if(action.extraKey != null) intent.putExtra(action.extraKey, action.extraValue);
		}
		return intent;
	}

	/**
	 * stop a async intent broadcast using an action as reference
	 * 
	 * @param action -> action used as reference to get the Runnable
	 */
	private static void stopIntentBroadcast(Action action) {
		PendingAction pa = pendingActionMap.get(action);
		if(pa != null) {
			Runnable task = pa.getRunnable();
			pa.getHandler().removeCallbacks(task);
			pendingActionMap.remove(action);
		}
	}

	/**
	 * Stop all pending intent broadcast
	 */
	public static void stopAllBroadcasts() {
		if(!pendingActionMap.isEmpty()) {
			Set<Map.Entry<Action, PendingAction>> set = pendingActionMap.entrySet();
			// iterate over a copy, entries are removed from the map while looping
			Iterator<Map.Entry<Action, PendingAction>> i = new ArrayList<>(set).iterator();
			while(i.hasNext()){
				Map.Entry<Action, PendingAction> me = i.next();
				stopIntentBroadcast(me.getKey());
			}
		}
	}
	
	/**
	 * Stop all pending intent broadcast from a special requester
	 */
	public static void stopAllBroadcastsFromRequester(String _requester) {
		try {
			if(!pendingActionMap.isEmpty()) {
				Set<Map.Entry<Action, PendingAction>> set = pendingActionMap.entrySet();
				Iterator<Map.Entry<Action, PendingAction>> i = set.iterator();
				while(i.hasNext()){
					Map.Entry<Action, PendingAction> me = i.next();
					// A ConcurrentModificationException from removing while iterating restarts the
					// whole scan; entries already removed are simply not seen again.
					PendingAction pa = pendingActionMap.get(me.getKey());
					if(pa.getRequester().equals(_requester)) {
						Runnable task = pa.getRunnable();
						pa.getHandler().removeCallbacks(task);
						pendingActionMap.remove(pa.getAction());
					}
				}
			}
		}
		// removing while iterating throws ConcurrentModificationException : just retry once again
		catch(ConcurrentModificationException e) {
			stopAllBroadcastsFromRequester(_requester);
		}
	}
}
