/*
 * Contract through which MainActivity hands its lifecycle, menu, back-press and touch callbacks to
 * an orientation-specific delegate. It also asks the delegate for fragments, for its broadcast
 * receiver, and to show a given fragment. onCreate passes the activity in and must come first.
 */
package com.quatavia.musicshaker;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.fragment.PlayerFragment;
import com.quatavia.musicshaker.fragment.TracklistFragment;

public interface MainActivityDelegator {
	public void onCreate(Bundle savedInstanceState, MainActivity mainActivity);
	public void onPostCreate(Bundle savedInstanceState);
	public void onResume();
	public void onPause();
	public void onDestroy();
	/**
	 * true means the item was handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item);
	public void onNewIntent(Intent intent);

	public boolean dispatchTouchEvent(MotionEvent ev);
	
	public void onSaveInstanceState(Bundle outState);
	public void onRestoreInstanceState(Bundle savedInstanceState);

	/**
	 * Implementations may return null when the fragment does not exist yet.
	 */
	public LibraryFragment getLibraryFrag();
	public PlayerFragment getPlayerFrag();
	public TracklistFragment getTracklistrFrag();

	public BroadcastReceiver getReceiver();

	/**
	 * true means the back press was consumed.
	 */
	public boolean onBackPressed();

	public void displayLibraryFragment();
	public void displayPlayerFragment(); 
	public void displayTracklistFragment();


	
}
