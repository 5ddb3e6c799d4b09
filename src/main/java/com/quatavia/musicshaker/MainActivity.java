package com.quatavia.musicshaker;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quatavia.musicshaker.dialog.MyDialog;
import com.quatavia.musicshaker.components.MyPager;
import com.quatavia.musicshaker.components.TouchListView;
import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.fragment.PlayerFragment;
import com.quatavia.musicshaker.fragment.SimpleAlert;
import com.quatavia.musicshaker.fragment.TracklistFragment;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorDataHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.listener.TabListener;
import com.quatavia.musicshaker.util.MiscUtils;

import java.util.ArrayList;

/**
 * Main activity. 
 */
public class MusicShaker extends SherlockFragmentActivity {
	private static final String SELECTED_TAB_STATE_KEY = "selectedTab";
	
	private static final int BTN_UNFOLDED_TAG = 0;
	private static final int BTN_REFOLDED_TAG = 1;
	private static final int PAGER_ITEM_COUNT = 3;
	public static final int TRACKLIST_TAB_INDEX = 2;
	public static final int LIBRARY_TAB_INDEX = 0;
	public static final int PLAYER_TAB_INDEX = 1;

	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefEditor;
	private LibraryFragment libraryFrag;
	private TracklistFragment tracklistFrag;
	private PlayerFragment playerFrag;
	private SensorMusicPlayer smp;
	
	private boolean keepSensorServiceRunning = false;
	private SensorDataHelper sensorDataHelper;
	private FragmentManager fragmentManager;
	private ArrayList<TouchListView> touchListViews = new ArrayList<TouchListView>(10);
	private boolean landscapeFragmentsInitialized = false;
	private ViewGroup mainView;
	private SherlockFragment currentFragment;
	private ActionBar.Tab addMusicTab;
	private ActionBar.Tab playerTab;
	private ActionBar.Tab tracklistTab;
	private int currentFragmentIndex;
	ActionBar actionBar;
	private MyPager pager;
	private MyPagerAdapter adapter;
	private float playerCtnrWeight = 1;
	private AlertDialog.Builder builder;
	private AlertDialog playlistEmptyDialog;
	private MyDialog splashDialog;
	private View leftPuller;
	private View rightPuller;
	private TouchListView tracklistTV;
	private TouchListView libraryTV1;
	private TouchListView libraryTV2;
	public static String PREFS_NAME = "PREFS_PRIVATE";
	public interface MyOnTouchListener {
		void onTouch(MotionEvent ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	try {
			// Restoring saved state can throw here, so on failure the activity is created again
			// from an empty bundle and starts fresh instead of crashing.
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			super.onCreate(new Bundle());
		}
    	Log.d("","Activity onCreate()");
		adapter = new MyPagerAdapter();
    	// The launch intent goes through the same path as later intents. The smp == null branch
    	// below runs only once per activity instance, so the layout, tabs and receiver are set up
    	// a single time.
    	onNewIntent(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		boolean fromSearchSubmit = false;
		boolean fromArtistSearchSuggestion = false;
		boolean fromTrackSearchSuggestion = false;
		boolean fromMainAction = false;
		boolean fromNotifAction = false;
		
		if(intent != null && intent.getAction() != null) {
			fromSearchSubmit = intent.getAction().equals(Intent.ACTION_SEARCH);
			fromArtistSearchSuggestion = intent.getAction().equals("com.quatavia.musicshaker.display_artist");
			fromTrackSearchSuggestion = intent.getAction().equals("com.quatavia.musicshaker.add_track");
			fromMainAction = intent.getAction().equals(Intent.ACTION_MAIN);
			fromMainAction = intent.getAction().equals("launch activity from widget");
			fromNotifAction = intent.getAction().equals("launch activity from notif");
		}
		
		if(fromSearchSubmit) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			ToastHelper th = new ToastHelper(this);
			th.toastIt(R.string.please_use_search_suggestions, Toast.LENGTH_LONG);
		}
		else if(fromArtistSearchSuggestion) {
			// Display the artist selected in the search suggestions.
			String artistKey = intent.getDataString();
			// Stops the library from jumping back to its top level on resume, so the chosen artist
			// stays on screen.
			libraryFrag.goBackToTopOnResume = false;
			libraryFrag.displayArtistAlbums(artistKey, 0, false);
		}
		else if (fromTrackSearchSuggestion) {
			// Add the track to the tracklist
			String trackPath = intent.getDataString();
			libraryFrag.prepareContextualOptions(-2, trackPath);
		}
		// Otherwise set up the activity
		else if(smp == null) {
			// ...On first startup:
			setContentView(R.layout.main);
			int orientation = 1;
			
			initInstanceVars(orientation);
			actionBar.setTitle("Sensor");
			actionBar.setSubtitle("music player");
			actionBar.setNavigationMode(4);

			switch(orientation) {
			case 1:
			case 2: {
				// Use a ViewPager and tab navigation:
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				addMusicTab = actionBar.newTab().setText("Library")
						.setTabListener(new TabListener(
								LIBRARY_TAB_INDEX, pager, this))
						.setTag("LibraryFragment");
				playerTab = actionBar.newTab().setText("Player")
						.setTabListener(new TabListener(PLAYER_TAB_INDEX,
								pager, this)).setTag("PlayerFragment");
				tracklistTab = actionBar.newTab().setText("Tracklist")
						.setTabListener(new TabListener(TRACKLIST_TAB_INDEX, pager, this))
						.setTag("TracklistFragment");
				actionBar.addTab(addMusicTab);
				actionBar.addTab(playerTab);
				actionBar.addTab(tracklistTab);
				
				adapter.setMyPagerAdapterListener(new MyPagerAdapterListener() {
					@Override
					public void onAllViewLoaded() {
						retrieveFragInstances();
						initPortraitListeners();
						
						// Always open on the player fragment
						pager.setCurrentItem(PLAYER_TAB_INDEX);
						currentFragment = playerFrag;
						currentFragmentIndex = PLAYER_TAB_INDEX;
						
						syncPagerAndTab(false);
						Log.d("", "onAllViewLoaded");
					}
				});
				pager.setAdapter(adapter);
				break;
			}
			}
			// A splash shows either for a new user or for an update, never both.
			if(PrefsHelper.isNewUser(prefs, this)) {
				showSplashScreen(R.string.splash_new_user_title, R.string.splash_new_user_msg);
			}
			// Determine if this is an APK updater:
			else {
				int currentVersion = MiscUtils.getVersionNumber(this);
				int lastVersionUsed = PrefsHelper.isUpdater(prefs, this);
				// A value of 0 means this is not an update, so no changelog is shown.
				if(lastVersionUsed != 0) {
					String changelog = "";
					Resources res = getResources();
					// Joins every changelog string resource named "ver_N" after the last version
					// used. Names with no resource give id 0 and are skipped. For example, last
					// used 5 and current 7 checks ver_6, ver_7 and ver_8.
					for(int i = lastVersionUsed + 1 ; i <= currentVersion + 1; ++i) {
						int changelogId = res.getIdentifier("ver_"+i, "string", this.getPackageName());
						if(changelogId != 0)
							changelog += res.getString(changelogId);
					}
					changelog += res.getString(R.string.bugfixes_changelog_line);
					showSplashScreen("Version " + currentVersion + " !", changelog);
				}
			}
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("no song in user folders");
			filter.addAction("start drag from music library");
			filter.addAction("stop drag from music library");
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction("no acc while screen off");
			// This receiver is unregistered in onDestroy.
			registerReceiver(receiver, filter);
		}
		
		if(fromNotifAction) {
			sendBroadcast(new Intent("activity launched from notif"));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume. Only a screen-off during calibration sets it again, and it
		// keeps onPause from shutting down the sensor service.
		keepSensorServiceRunning = false;
		if(displayNoAccAlert) {
			SimpleAlert sa = SimpleAlert.newInstance(R.string.warning_title, R.string.no_acc_while_screen_off);
			sa.show(getSupportFragmentManager(), "");
			displayNoAccAlert = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The tracklist is saved only when music is stopped or the service state is not known yet,
		// so a running playback is never saved over.
		if(smp != null && (smp.getMpServiceState() == null || smp.getMpServiceState().isMusicStopped())) {
			smp.saveTracklistCursorPos();
			smp.saveTracklist();
		}
		// Make sure "stop app" notification is canceled
		if(smp != null && smp.getCurrentTracklistCursorPos() == 0 && smp.getMpServiceState().isMusicStopped()
				&& !keepSensorServiceRunning) {
			smp.getSensorDataHelper().disableSensorService();
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(5656);
		}
	}

	private void retrieveFragInstances() {
		playerFrag = (PlayerFragment) fragmentManager.findFragmentById(R.id.playerFragId);
		libraryFrag = (LibraryFragment) fragmentManager.findFragmentById(R.id.libraryFragId);
		tracklistFrag = (TracklistFragment) fragmentManager.findFragmentById(R.id.tracklistFragId);
	}

	/**
	 * Initialize the important (and often at least semi-global) instance
	 * variables, and the ViewPager if in portrait mode.
	 * 
	 * @param orientation
	 *            The screen orientation.
	 */
	private void initInstanceVars(int orientation) {
		smp = (SensorMusicPlayer) getApplication();
		prefs = smp.getPrefs();
		prefEditor = prefs.edit();
		splashDialog = new MyDialog(this);
		mainView = (ViewGroup) findViewById(R.id.main_root_layout);
		actionBar = getSupportActionBar();
		sensorDataHelper = smp.getSensorDataHelper();
		builder = new AlertDialog.Builder(this);
		fragmentManager = getSupportFragmentManager();

		switch (orientation) {
		case 1: {
			pager = (MyPager) findViewById(R.id.pager);
			// With three pages, a limit of 2 keeps every page alive, so the fragments found by id
			// in retrieveFragInstances stay attached while the user swipes.
			pager.setOffscreenPageLimit(2);
			break;
		}
		}
	}

	private void syncPagerAndTab(boolean calledFromOnPageSelected) {
		if (currentFragmentIndex != actionBar.getSelectedTab().getPosition()) {
			actionBar.selectTab(actionBar.getTabAt(currentFragmentIndex));
		}
		if (pager != null) {
			int currentPos = pager.getCurrentItem();
			if (currentPos != currentFragmentIndex) {
				pager.setCurrentItem(currentFragmentIndex);
			} else if (!calledFromOnPageSelected) {
				// When the pager is already on the right page, setCurrentItem fires no page
				// change. The listener is called directly so options-menu ownership still follows
				// the current tab. The flag stops this from looping back through onPageSelected.
				pageChangeListener.onPageSelected(currentFragmentIndex);
			}
		}
		if(playerFrag != null) {
			// Makes the player fragment build its options menu again after a tab change.
			playerFrag.optionMenuInitialized = false;
		}
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int newIndex) {
			currentFragmentIndex = newIndex;
			// Passing true stops syncPagerAndTab from calling this method again.
			syncPagerAndTab(true);
			
			// Exactly one fragment owns the options menu at a time, the one on the selected page.
			switch(currentFragmentIndex) {
			case LIBRARY_TAB_INDEX: {
				currentFragment = libraryFrag;
				playerFrag.setHasOptionsMenu(false);
				libraryFrag.setHasOptionsMenu(true);
				tracklistFrag.setHasOptionsMenu(false);
				break;
			}
			case PLAYER_TAB_INDEX: {
				currentFragment = playerFrag;
				playerFrag.setHasOptionsMenu(true);
				libraryFrag.setHasOptionsMenu(false);
				tracklistFrag.setHasOptionsMenu(false);
				break;
			}
			case TRACKLIST_TAB_INDEX: {
				currentFragment = tracklistFrag;
				playerFrag.setHasOptionsMenu(false);
				libraryFrag.setHasOptionsMenu(false);
				tracklistFrag.setHasOptionsMenu(true);
				break;
			}
			}
			
		}

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

	};

	private void initPortraitListeners() {
		pager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Ensure that touch events are forwarded to the managed touch list views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every registered list sees each event before normal dispatch, even when the touch lands
		// outside it. Once a list declines to intercept, it stops being asked for the rest of the
		// gesture, but it still gets the touch event itself.
		for (TouchListView list : touchListViews) {
			if (!list.isNoInterceptAnymore()) {
				if (!list.onHackedInterceptTouchEvent(ev)) {
					list.setNoInterceptAnymore(true);
				}
			}
			list.onHackedTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Register this TouchListView, so that it can receive android touch events
	 * when needed.
	 * 
	 * @param lv
	 *            The TouchListView that needs touch events.
	 */
	public void registerTouchListView(TouchListView lv) {
		// Removing first prevents duplicates. Registering again moves the list to the end of the
		// dispatch order.
		touchListViews.remove(lv);
		touchListViews.add(lv);
	}

	/**
	 * Unregister this TouchListView, so that it does not receive anymore
	 * android touch events.
	 * 
	 * @param lv
	 *            The TouchListView to unregister.
	 */
	public void unregisterTouchListView(TouchListView lv) {
		touchListViews.remove(lv);
	}

	@Override
	public void onBackPressed() {
		// The library handles back first, for example to step out of an artist. When it has
		// nothing left to undo, back returns to the player tab instead of leaving.
		if(currentFragment == libraryFrag) {
			if(libraryFrag != null) {
				if(!libraryFrag.onBackPressed()) {
					// Select player tab
					actionBar.selectTab(playerTab);
				}
			}
		}
		else if(currentFragment == tracklistFrag) {
			actionBar.selectTab(playerTab);
		}
		else {
			// Stop the track if the player is paused
			if(smp.getMpServiceState().isMusicPaused())
				sendBroadcast(new Intent("do_stop_track"));
			super.onBackPressed();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit pixel format for the window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_TAB_STATE_KEY, currentFragmentIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Falls back to 1, the player tab, when no tab was saved.
		int index = savedInstanceState.getInt(SELECTED_TAB_STATE_KEY, 1);
		pager.setCurrentItem(index);
		syncPagerAndTab(false);
	}
		
	private class MyPagerAdapter extends PagerAdapter {

		private MyPagerAdapterListener mListener;

		public int getCount() {
			return PAGER_ITEM_COUNT;
		}

		/**
		 * Each page is a plain inflated view. The fragments inside come from these layouts, which
		 * is why they are found by id rather than created by the adapter.
		 */
		public Object instantiateItem(View collection, int position) {

			LayoutInflater inflater = (LayoutInflater) collection
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.layout.library_ctnr;
				break;
			case 1:
				resId = R.layout.player_ctnr;
				break;
			case 2:
				resId = R.layout.tracklist_ctnr;
				break;
			}
			// Inflated without a parent and then added to the pager by hand, because the pager
			// owns page attachment.
			View view = inflater.inflate(resId, null, false);

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself.
			return view == ((View) object);
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is kept, so pages are inflated again after a restore.
			return null;
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			if (mListener != null) {
				mListener.onAllViewLoaded();
			}
			// The callback runs on the first finishUpdate, once the pager has built its pages, so
			// the fragments can be looked up. It is dropped afterwards, so later page updates do
			// not force the pager back to the player.
			mListener = null; // Listener is one-use only
			super.finishUpdate(container);
		}
		
		public void setMyPagerAdapterListener(MyPagerAdapterListener l) {
			mListener = l;
		}
	}

	private interface MyPagerAdapterListener {
		void onAllViewLoaded();
	}
	
	@Override
	protected void onDestroy() {
		// The shared MediaStore cursor is closed here so it does not outlive the activity.
		Cursor c = MediastoreHelper.reusableCursor;
		if (c != null && !c.isClosed())
			c.close();
		try {
			unregisterReceiver(receiver);
		}
		catch(IllegalArgumentException e) {
			// Receiver was never registered => All is good, there is nothing to do.
		}
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("no song in user folders")) {
				// No new prompt while the splash or an earlier empty-playlist prompt is still
				// showing, so dialogs never stack.
				if (!splashDialog.isShowing()
						&& (playlistEmptyDialog == null || !playlistEmptyDialog
								.isShowing())) {
					builder.setMessage(R.string.no_song_msg)
							.setCancelable(false)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											displayAddMusicFragment();
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					// Showing a dialog can fail if the window is gone, so the error is logged and
					// the broadcast is otherwise ignored.
					try {
						playlistEmptyDialog = builder.create();
						playlistEmptyDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals("start drag from music library")) {
				// While a library item is dragged, the pager moves to the tracklist page so it can
				// be dropped there, then returns when the drag ends.
				pager.setCurrentItem(TRACKLIST_TAB_INDEX, true);
			} else if (action.equals("stop drag from music library")) {
				pager.setCurrentItem(LIBRARY_TAB_INDEX, true);
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if(smp.isCalibrationInProgress()) {
					Intent startCalibrationIntent = new Intent("com.quatavia.musicshaker.service.PocketCalibrationService");
		            startService(startCalibrationIntent);
		            // Keeps onPause from disabling the sensor service while pocket calibration
		            // runs with the screen off.
		            keepSensorServiceRunning = true;
				}
			}
			else if (action.equals("no acc while screen off")) {
				SimpleAlert sa = SimpleAlert.newInstance(R.string.warning_title, 
						R.string.no_acc_while_screen_off);
				// Showing a fragment dialog after the state has been saved throws
				// IllegalStateException. The alert is then deferred to onResume through
				// displayNoAccAlert.
				try {
					sa.show(getSupportFragmentManager(), "");
				}
				catch(IllegalStateException e) {
					displayNoAccAlert = true;
				}
			}
		}

	};
	
	protected boolean displayNoAccAlert = false;

	public void displayAddMusicFragment() {
		smp.getSensorDataHelper().disableSensorService();
		if(addMusicTab != null) {
			actionBar.selectTab(addMusicTab);
		}
		else {
			// Reached only when no tabs were created. The puller tag holds a boxed fold state,
			// either BTN_UNFOLDED_TAG or BTN_REFOLDED_TAG.
			if ((Integer) leftPuller.getTag() == BTN_REFOLDED_TAG) {
				toggleLibraryFragment();
			}
		}
	}

	private void showSplashScreen(int titleResource, int textResource) {
		// Skipped while the dialog is already showing, so one splash never replaces another.
		if(!splashDialog.isShowing()) {
			splashDialog.setContentView(R.layout.sensor_mode_help);
			splashDialog.setTitle(titleResource);
			TextView textview = (TextView) splashDialog
					.findViewById(R.id.text);
			textview.setText(textResource);
			ImageView image = (ImageView) splashDialog
					.findViewById(R.id.image);
			image.setImageResource(R.drawable.icon);
			
			try {
				splashDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showSplashScreen(String titleString, String textString) {
		if(!splashDialog.isShowing()) {
			splashDialog.setContentView(R.layout.sensor_mode_help);
			splashDialog.setTitle(titleString);
			TextView textview = (TextView) splashDialog
					.findViewById(R.id.text);
			textview.setText(textString);
			ImageView image = (ImageView) splashDialog
					.findViewById(R.id.image);
			image.setImageResource(R.drawable.icon);
			
			try {
				splashDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fold or unfold the library fragment in landscape mode.
	 */
	private void toggleLibraryFragment() {
		View ctnr = findViewById(R.id.libraryFragCtnr);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		switch ((Integer) leftPuller.getTag()) {
		// Fold up
		case (BTN_UNFOLDED_TAG): {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) ctnr.getLayoutParams());
			// A width of 0 hides the container. The list references are dropped so they are no
			// longer used while the container is folded.
			lp.width = 0;
			ctnr.setLayoutParams(lp);
			libraryTV2 = null;
			libraryTV1 = null;
			leftPuller.setTag(BTN_REFOLDED_TAG);
			libraryFrag.setHasOptionsMenu(false);
			break;
		}
		// Unfold
		case (BTN_REFOLDED_TAG): {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) ctnr.getLayoutParams());
			// Unfolds to half the screen width, for example 1280 px wide gives 640 px.
			lp.width = width / 2;
			ctnr.setLayoutParams(lp);
			// The lists are looked up again after unfolding, because they were dropped when the
			// container folded.
			libraryTV1 = (TouchListView) libraryFrag.getView().findViewById(
					R.id.list1);
			libraryTV2 = (TouchListView) libraryFrag.getView().findViewById(
					R.id.list2);
			leftPuller.setTag(BTN_UNFOLDED_TAG);
			libraryFrag.setHasOptionsMenu(true);
			break;
		}
		}
	}

	/**
	 * Fold or unfold the tracklist fragment in landscape mode.
	 */
	private void toggleTracklistFragment() {
		View ctnr = findViewById(R.id.tracklistFragCtnr);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		switch ((Integer) rightPuller.getTag()) {
		// Fold up
		case (BTN_UNFOLDED_TAG): {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) ctnr.getLayoutParams());
			// A width of 0 hides the tracklist. Its list reference is dropped while folded.
			lp.width = 0;
			ctnr.setLayoutParams(lp);
			tracklistTV = null;
			rightPuller.setTag(BTN_REFOLDED_TAG);
			tracklistFrag.setHasOptionsMenu(false);
			break;
		}
		// Unfold
		case (BTN_REFOLDED_TAG): {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) ctnr.getLayoutParams());
			// Half the screen width, for example 1280 px gives 640 px.
			lp.width = width / 2;
			ctnr.setLayoutParams(lp);
			tracklistTV = (TouchListView) tracklistFrag.getView().findViewById(
					R.id.trackList);
			rightPuller.setTag(BTN_UNFOLDED_TAG);
			tracklistFrag.setHasOptionsMenu(true);
			break;
		}
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
