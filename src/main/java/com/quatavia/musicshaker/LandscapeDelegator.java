/*
 * Runs MainActivity's landscape screen, where the library, tracklist and player fragments all live
 * in one layout and two states decide which containers show: the centre one alone (player state)
 * or the left and right ones together (tracklist-management state). onCreate must run first to
 * store the activity. onPostCreate then fetches the application, containers and fragments, and
 * calls toggleDisplay once to show the player. After that, broadcasts, back presses and the home
 * arrow all switch states through toggleDisplay. Each switch also changes which fragments add
 * options menus and which ones the tooltip manager is told about.
 */
package com.quatavia.musicshaker;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.fragment.MyFragment;
import com.quatavia.musicshaker.fragment.PlayerFragment;
import com.quatavia.musicshaker.fragment.TracklistFragment;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;

public class LandscapeDelegator implements MainActivityDelegator {

	/**
	 * displayStatus holds one of these two values once toggleDisplay has run. Each toggle flips it
	 * to the other value.
	 */
	private final static int DISPLAY_PLAYER = 0;
	private final static int DISPLAY_TRACKLIST_MGMT = DISPLAY_PLAYER + 1;

	private LibraryFragment libraryFrag;
	private PlayerFragment playerFrag;
	private TracklistFragment tracklistFrag;
	private SensorMusicPlayer smp;
	private MainActivity mainActivity;

	/**
	 * -1 matches neither constant, so the first toggleDisplay takes the default branch and ends in
	 * DISPLAY_PLAYER.
	 */
	private int displayStatus = -1; // invalid by default

	private LinearLayout tr_left, tr_center, tr_right;

	@Override
	public void onNewIntent(Intent intent) {
		// Only the content view is replaced here. The stored containers and fragments still point
		// to what onPostCreate found.
		mainActivity.setContentView(R.layout.main);
		Log.d("", "onNewIntent");
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		Log.d("", "onPostCreate");
		
		// Must come before toggleDisplay, which uses smp and the three containers.
		initInstanceVars();
		// Each id must resolve to a fragment of the cast type. A missing one gives a
		// NullPointerException on setOrientation below.
		retrieveFragInstances();

		// displayStatus is still -1 here, so this shows the player state.
		toggleDisplay();

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Always reports the touch event as not handled.
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public void onDestroy() {

	}

	private void retrieveFragInstances() {
		FragmentManager fragmentManager = mainActivity.getFragmentManager();
		playerFrag = (PlayerFragment) fragmentManager
				.findFragmentById(R.id.playerFragId);
		libraryFrag = (LibraryFragment) fragmentManager
				.findFragmentById(R.id.libraryFragId);
		tracklistFrag = (TracklistFragment) fragmentManager
				.findFragmentById(R.id.tracklistFragId);
		playerFrag.setOrientation(MyFragment.Orientation.ORIENTATION_LANDSCAPE);
		libraryFrag.setOrientation(MyFragment.Orientation.ORIENTATION_LANDSCAPE);
		tracklistFrag.setOrientation(MyFragment.Orientation.ORIENTATION_LANDSCAPE);
	}

	// bascule entre l'affichage du lecteur et celui de la bibliotheque + tracklist
	private void toggleDisplay() {
		// The case label is the state now shown, and each branch switches to the other one. For
		// example, from DISPLAY_PLAYER it hides the centre container and shows left and right.
		switch (displayStatus) {
		case DISPLAY_PLAYER:
			tr_center.setVisibility(View.GONE);
			tr_left.setVisibility(View.VISIBLE);
			tr_right.setVisibility(View.VISIBLE);	

			// The up arrow is enabled only in this state. onOptionsItemSelected uses it to come
			// back.
			mainActivity.getActionBar().setDisplayHomeAsUpEnabled(true);

			// Only the fragments left visible add options menu items.
			playerFrag.setHasOptionsMenu(false);
			tracklistFrag.setHasOptionsMenu(true);
			libraryFrag.setHasOptionsMenu(true);

			displayStatus = DISPLAY_TRACKLIST_MGMT;

			smp.getTooltipManager().onLayoutChanged(libraryFrag.getClass().getName(),
					MyFragment.Orientation.ORIENTATION_LANDSCAPE);
			smp.getTooltipManager().onLayoutChanged(tracklistFrag.getClass().getName(),
					MyFragment.Orientation.ORIENTATION_LANDSCAPE);
			break;
		// The default branch also covers the initial -1, which is why the first call lands on the
		// player.
		case DISPLAY_TRACKLIST_MGMT:
		default:
			tr_center.setVisibility(View.VISIBLE);
			tr_left.setVisibility(View.GONE);
			tr_right.setVisibility(View.GONE);

			mainActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
			playerFrag.setHasOptionsMenu(true);
			tracklistFrag.setHasOptionsMenu(false);
			libraryFrag.setHasOptionsMenu(false);

			displayStatus = DISPLAY_PLAYER;

			smp.getTooltipManager().onLayoutChanged(playerFrag.getClass().getName(),
					MyFragment.Orientation.ORIENTATION_LANDSCAPE);
			break;
		}
	}

	private void initInstanceVars() {
		// The cast requires the application class to be SensorMusicPlayer.
		smp = (SensorMusicPlayer) mainActivity.getApplication();

		tr_left = (LinearLayout) mainActivity.findViewById(R.id.tr_left);
		tr_center = (LinearLayout) mainActivity.findViewById(R.id.tr_center);
		tr_right = (LinearLayout) mainActivity.findViewById(R.id.tr_right);
	}

	@Override
	public LibraryFragment getLibraryFrag() {
		return libraryFrag;
	}

	@Override
	public PlayerFragment getPlayerFrag() {
		return playerFrag;
	}

	@Override
	public TracklistFragment getTracklistrFrag() {
		return tracklistFrag;
	}

	/**
	 * Exposed through getReceiver. It handles only the track-info background click and the
	 * display-library action; any other action is ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(MyIntentAction.IS_TRACKINFO_BG_CLICKED)) {
				toggleDisplay();
			} else if (action.equals(MyIntents.DISPLAY_LIBRARY)) {
				// First moves to the library state, if not already there. The artist key then
				// takes precedence: the album key is read only when the intent carries no artist
				// key, and with neither key nothing more happens.
				displayLibraryFragment();

				String album_key, artist_key;

				artist_key = MyIntents.getArtistKeyFromIntent(intent);
				if (artist_key != null) {
					LibraryFragment libFrag = getLibraryFrag();
					if (libFrag != null) {
						libFrag.goBackToTopOnResume = false;
						libFrag.displayArtistAlbums(artist_key, 0,
								false);
					}
				} else {
					album_key = MyIntents.getAlbumKeyFromIntent(intent);
					if (album_key != null) {
						LibraryFragment libFrag = getLibraryFrag();
						if (libFrag != null) {
							libFrag.goBackToTopOnResume = false;
							libFrag.displayAlbumTracks(album_key, 0, -1);
						}
					}
				}

			}
		}
	};

	@Override
	public BroadcastReceiver getReceiver() {
		return receiver;
	}

	@Override
	public boolean onBackPressed() {
		// true means the back press was consumed. That happens only when leaving tracklist
		// management, so in the player state the activity handles it.
		boolean res = true;
		switch (displayStatus) {
		case DISPLAY_TRACKLIST_MGMT:
			toggleDisplay();
			break;
		case DISPLAY_PLAYER:
		default:
			res = false;
			break;
		}
		return res;
	}

	@Override
	public void displayLibraryFragment() {
		// Does nothing when the library is already shown, so repeated calls do not flip back to
		// the player.
		if (displayStatus == DISPLAY_PLAYER) {
			toggleDisplay();
		}
	}

	@Override
	public void displayPlayerFragment() {
		if (displayStatus == DISPLAY_TRACKLIST_MGMT) {
			toggleDisplay();
		}
	}

	@Override
	public void displayTracklistFragment() {
		// Library and tracklist share one screen state here, so showing either one means the same
		// thing.
		displayLibraryFragment();
	}


	@Override
	public void onCreate(Bundle savedInstanceState, MainActivity mainActivity) {
		this.mainActivity = mainActivity;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// In the player state the home item does nothing but is still reported as handled.
			if (displayStatus == DISPLAY_TRACKLIST_MGMT) {
				toggleDisplay();
			}
			break;
		// Any other menu item returns false so it can be handled elsewhere.
		default:
			res = false;
			break;
		}
		return res;
	}

}
