/*
 * Immutable record of one repeating broadcast: the Action, the Handler and Runnable that keep
 * reposting it, and the requester tag. IntentBroadcastHelper keys these by action and cancels one
 * by removing its runnable from its handler.
 */
package com.quatavia.musicshaker.intent;

import android.os.Handler;

import com.quatavia.musicshaker.vo.Action;

public class PendingAction {
	
	private final Action action;
	private final Handler handler;
	private final Runnable runnable;
	private final String requester;
	
	public PendingAction(Action action, Handler handler, Runnable runnable, String requester) {
		this.action = action;
		this.handler = handler;
		this.runnable = runnable;
		this.requester = requester;
	}
	
	public Action getAction() {
		return action;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public Runnable getRunnable() {
		return runnable;
	}
	
	public String getRequester() {
		return requester;
	}
}
