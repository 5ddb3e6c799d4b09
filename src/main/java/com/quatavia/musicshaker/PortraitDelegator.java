/*
 * Runs MainActivity's portrait screen: three fragments on a pager, linked to three action bar
 * tabs. onNewIntent does all the setup, so pager-dependent calls need it to have run first. It
 * sets the layout, creates the adapter and pager, adds the tabs and hooks the listeners. Choosing
 * a tab moves the pager, and a page change selects the matching tab and refreshes currentFragment.
 * Fragments are found by the tag the pager adapter gives them, so lookups return null before a
 * page exists. After the adapter's first update, the player tab is selected, and a runnable
 * retries every 250 ms until the player fragment exists.
 */
package com.quatavia.musicshaker;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.quatavia.musicshaker.components.MyPager;
import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.fragment.MyFragment;
import com.quatavia.musicshaker.fragment.PlayerFragment;
import com.quatavia.musicshaker.fragment.TracklistFragment;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;

import java.util.Locale;

public class PortraitDelegator implements MainActivityDelegator {

	/**
	 * These indices are both tab positions and pager positions: library 0, player 1, tracklist 2,
	 * with PAGER_ITEM_COUNT 3.
	 */
	private static final int LIBRARY_TAB_INDEX = 0;
	private static final int PLAYER_TAB_INDEX = LIBRARY_TAB_INDEX + 1;
	private static final int TRACKLIST_TAB_INDEX = PLAYER_TAB_INDEX + 1;
	private static final int PAGER_ITEM_COUNT = TRACKLIST_TAB_INDEX + 1;

	private static final String SELECTED_TAB_STATE_KEY = "selectedTab";

	/**
	 * Set by page selection, tab reselection and the retry runnable. onBackPressed decides from
	 * it.
	 */
	private MyFragment currentFragment;
	private MyPagerAdapter pagerAdapter;
	private MyPager pager;

	private ActionBar actionBar;
	private SensorMusicPlayer application;
	private MainActivity mainActivity;
	
	@Override
	public void onNewIntent(Intent intent) {
		// The layout must be set before initInstanceVars looks up the pager by id.
		mainActivity.setContentView(R.layout.main);
		
		initInstanceVars();
		
		actionBar.setTitle("Sensor");
		actionBar.setSubtitle("music player");
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Moving the pager fires onPageSelected, which does the per-fragment work.
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				currentFragment = (MyFragment) pagerAdapter
						.getExistingFragment(pager, tab.getPosition());
				if (currentFragment != null) {
					currentFragment.onFragmentTabReselected();
				}
			}

		};

		// Keeps the tab in step when the pager moves from code, for example from the receiver.
		// Orientation, options menu and tooltips are refreshed on each selection, and nothing is
		// done while the page's fragment is still null.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentFragment = (MyFragment) pagerAdapter
						.getExistingFragment(pager, position);
				// This calls onTabSelected, which sets the pager to the position it already shows.
				actionBar.setSelectedNavigationItem(position);
				if (currentFragment != null) {
					currentFragment
							.setOrientation(MyFragment.Orientation.ORIENTATION_PORTRAIT);
					currentFragment.setHasOptionsMenu(true);
					currentFragment.onFocusGain();
					application.getTooltipManager().onLayoutChanged(currentFragment.getClass().getName(),
							MyFragment.Orientation.ORIENTATION_PORTRAIT);
				}
			}
		});

		// Tabs are added in index order, so tab positions equal pager positions. The default label
		// is the player's.
		for (int i = 0; i < PAGER_ITEM_COUNT; i++) {
			int tabName;
			switch (i) {
			case LIBRARY_TAB_INDEX:
				tabName = R.string.library_tab_title;
				break;
			case TRACKLIST_TAB_INDEX:
				tabName = R.string.tracklist_tab_title;
				break;
			case PLAYER_TAB_INDEX:
			default:
				tabName = R.string.player_tab_title;
				break;
			}

			actionBar.addTab(actionBar.newTab().setText(tabName)
					.setTabListener(tabListener));

		}
		
		// The adapter clears this listener after its first finishUpdate, so it runs only once.
		pagerAdapter.setMyPagerAdapterListener(new MyPagerAdapterListener() {

			@Override
			public void onAllViewLoaded() {
				// Selecting tab 1 moves the pager to the player page. If currentFragment is still
				// null, the retry runnable starts so the player's options menu gets built.
				actionBar.setSelectedNavigationItem(PLAYER_TAB_INDEX);
				if (currentFragment == null) {
					triggerOptionMenuBuildRunnable.run();
				}
			}
		});

		// Set after the listener so the adapter's first update reaches onAllViewLoaded.
		pager.setAdapter(pagerAdapter);
		pager.setPagingEnabled(false);
		
		
	}
	
	
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {

	}

	private void initInstanceVars() {
		application = (SensorMusicPlayer) mainActivity.getApplication();

		actionBar = mainActivity.getActionBar();

		FragmentManager fragmentManager = mainActivity.getFragmentManager();

		pagerAdapter = new MyPagerAdapter(fragmentManager);
		pager = (MyPager) mainActivity.findViewById(R.id.pager);
		// With 3 pages, a limit of 2 keeps every page alive from any position. For example, from
		// page 0 it keeps pages 1 and 2. This lets getExistingFragment find all three.
		pager.setOffscreenPageLimit(2);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the pager position is saved.
		outState.putInt(SELECTED_TAB_STATE_KEY, pager.getCurrentItem());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Falls back to the player page when no tab was saved.
		int index = savedInstanceState.getInt(SELECTED_TAB_STATE_KEY,
				PLAYER_TAB_INDEX);
		pager.setCurrentItem(index);
	}

	@Override
	public void onDestroy() {
		// Removes any pending retry so it does not run after the activity is destroyed.
		triggerOptionMenuBuildHandler.removeCallbacks(triggerOptionMenuBuildRunnable);
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {

		private MyPagerAdapterListener mListener;
		private final FragmentManager fm;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside 0 to 2 returns null.
			Fragment res = null;
			switch (position) {
			case PLAYER_TAB_INDEX:
				res = new PlayerFragment();
				break;
			case TRACKLIST_TAB_INDEX:
				res = new TracklistFragment();
				break;
			case LIBRARY_TAB_INDEX:
                res = new LibraryFragment();
				break;
			}
			return res;
		}

		@Override
		public int getCount() {
			return PAGER_ITEM_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Unknown positions give an empty title. Titles are upper-cased with a fixed locale so
			// they do not depend on the device language.
			String res = "";
			switch (position) {
			case PLAYER_TAB_INDEX:
				res = "Player";
				break;
			case TRACKLIST_TAB_INDEX:
				res = "Tracklist";
				break;
			case LIBRARY_TAB_INDEX:
                res = "Library";
				break;
			}
			res = res.toUpperCase(Locale.US);
			return res;
		}

		public Fragment getExistingFragment(ViewPager container, int position) {
			// Rebuilds the tag FragmentPagerAdapter gives each page's fragment. It returns null
			// until that page's fragment has been added.
			String name = makeFragmentName(container.getId(), position);
			return this.fm.findFragmentByTag(name);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Fires the listener at most once, since it is cleared right after.
			if (mListener != null) {
				mListener.onAllViewLoaded();
			}
			mListener = null;
			super.finishUpdate(container);
		}

		public void setMyPagerAdapterListener(MyPagerAdapterListener listener) {
			mListener = listener;
		}

	}

	/**
	 * For example, a pager with view id 7 at position 1 gives "android:switcher:7:1".
	 */
	private static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	// reessaie toutes les 250 ms tant que le fragment du lecteur n'existe pas
	private final Handler triggerOptionMenuBuildHandler = new Handler();
	/**
	 * Retries until the player fragment exists. Each failed attempt reposts itself 250 ms later.
	 */
	private final Runnable triggerOptionMenuBuildRunnable = new Runnable() {

		@Override
		public void run() {
			currentFragment = (MyFragment) pagerAdapter
					.getExistingFragment(pager, PLAYER_TAB_INDEX);
            if (currentFragment != null) {
				currentFragment.setHasOptionsMenu(true);
				currentFragment
						.setOrientation(MyFragment.Orientation.ORIENTATION_PORTRAIT);
			} else {
				triggerOptionMenuBuildHandler.postDelayed(this, 250);
			}
		}
	};

	/**
	 * Drag start moves to the tracklist and drag stop goes back to the library. The
	 * display-library action opens the library page. A track-info click is sent on as a new
	 * player-display broadcast.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyIntentAction.IS_START_DRAG_FROM_MUSIC_LIBRARY)) {
				pager.setCurrentItem(TRACKLIST_TAB_INDEX, true);
			} else if (action
					.equals(MyIntentAction.IS_STOP_DRAG_FROM_MUSIC_LIBRARY)) {
				pager.setCurrentItem(LIBRARY_TAB_INDEX, true);
			} else if (action.equals(MyIntents.DISPLAY_LIBRARY)) {
				pager.setCurrentItem(LIBRARY_TAB_INDEX, true);

				String album_key, artist_key;
				artist_key = MyIntents.getArtistKeyFromIntent(intent);
				// The artist key wins over the album key. If the library fragment is not created
				// yet, getLibraryFrag returns null and the request is dropped.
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
							libFrag.displayAlbumTracks(album_key, 0,
									-1);
						}
					}
				}
			} else if (action.equals(MyIntentAction.IS_TRACKINFO_BG_CLICKED)) {
				mainActivity.sendBroadcast(new Intent(MyIntentAction.DO_SWITCH_PLAYER_DISPLAY));
			}
		}
	};

	@Override
	public BroadcastReceiver getReceiver() {
		return receiver;
	}

	private interface MyPagerAdapterListener {
		void onAllViewLoaded();
	}

	@Override
	public boolean onBackPressed() {
		boolean res = true;
		// The library fragment handles back first. Only if it does not consume the press does the
		// delegate go to the player tab.
		if (currentFragment instanceof LibraryFragment) {
			if (!((LibraryFragment) currentFragment).onBackPressed()) {
				actionBar.selectTab(actionBar
						.getTabAt(PortraitDelegator.PLAYER_TAB_INDEX));
			}
		} else if (currentFragment instanceof TracklistFragment) {
			actionBar.selectTab(actionBar
					.getTabAt(PortraitDelegator.PLAYER_TAB_INDEX));

		} else {
			// In the player tab, or before any fragment is known, the activity handles back.
			res = false;
		}
		return res;
	}

	@Override
	public void displayLibraryFragment() {
		// Selecting the tab moves the pager through onTabSelected.
		actionBar.selectTab(actionBar.getTabAt(LIBRARY_TAB_INDEX));
	}

	@Override
	public void displayPlayerFragment() {
		actionBar.selectTab(actionBar.getTabAt(PLAYER_TAB_INDEX));
	}

	@Override
	public void displayTracklistFragment() {
		actionBar.selectTab(actionBar.getTabAt(TRACKLIST_TAB_INDEX));
	}

	@Override
	public LibraryFragment getLibraryFrag() {
		MyFragment frag = (MyFragment) pagerAdapter.getExistingFragment(pager,
				LIBRARY_TAB_INDEX);
		// Returns null when the page's fragment does not exist yet or has another type.
		if (!(frag instanceof LibraryFragment)) {
			frag = null;
		}
		return (LibraryFragment)frag;
	}

	@Override
	public PlayerFragment getPlayerFrag() {
		MyFragment frag = (MyFragment) pagerAdapter.getExistingFragment(pager,
				PLAYER_TAB_INDEX);
		if (!(frag instanceof PlayerFragment)) {
			frag = null;
		}
		return (PlayerFragment)frag;
	}

	@Override
	public TracklistFragment getTracklistrFrag() {
		MyFragment frag = (MyFragment) pagerAdapter.getExistingFragment(pager,
				TRACKLIST_TAB_INDEX);
		if (!(frag instanceof TracklistFragment)) {
			frag = null;
		}
		return (TracklistFragment)frag;
	}
	
	public MyPager getPager() {
		return pager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState, MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items are left to the fragments and the activity.
		return false;
	}



}
