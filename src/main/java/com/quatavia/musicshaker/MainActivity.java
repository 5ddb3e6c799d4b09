/*
 * Hosts the main screen of the music player. It picks a delegator by screen orientation, which
 * supplies the library, player and tracklist fragments, and passes most lifecycle, menu, back and
 * touch calls to it. It binds the tracklist and player services through one shared connection and
 * starts the in-app store, copying bought features into preferences. The launch intent and later
 * intents both go through onNewIntent: its first run sets up fields, the splash or changelog and
 * the broadcast receivers, and it reposts any search intent so that intent is handled after the
 * first layout.
 */
package com.quatavia.musicshaker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.PlayStore;
import com.quatavia.musicshaker.billing.Inventory;
import com.quatavia.musicshaker.billing.SkuDetails;
import com.quatavia.musicshaker.config.Config;
import com.quatavia.musicshaker.dialog.FeaturePurchaseAlert;
import com.quatavia.musicshaker.dialog.MyDialog;
import com.quatavia.musicshaker.components.TouchListView;
import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.fragment.PlayerFragment;
import com.quatavia.musicshaker.fragment.SimpleAlert;
import com.quatavia.musicshaker.fragment.TracklistFragment;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PaidFeaturesHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main activity: the library, the player and the tracklist, laid out by the delegator of the
 * screen's orientation.
 */
public class MainActivity extends MyFragmentActivity {

	/**
	 * Stays null until initInstanceVars runs, so onNewIntent uses it as the marker that first-time
	 * setup is done; it then holds the application object.
	 */
	private SensorMusicPlayer smp;
	private MainActivityDelegator delegator;
	/**
	 * Set when each service connects and reset to null on disconnect, so every user and caller of
	 * the getters must handle null.
	 */
	private TracklistService tracklistService;
	private MusicPlayerService musicPlayerService;
	/**
	 * Null until store setup succeeds; the buy popup then passes null product details to the
	 * alert.
	 */
	private Inventory inventory;
	private PlayStore store;
	/**
	 * Starts as pending and is set once by the store setup callback; it is handed to each purchase
	 * alert.
	 */
	private int iabStatus = FeaturePurchaseAlert.IAB_STATUS_SETUP_PENDING;

	/** The products of the in-app store: the paid sensor modes, and all of them. */
	private static final List<String> PRODUCTS = Arrays.asList(PaidFeaturesHelper.FEATURE_WAVE_OVER_ID,
			PaidFeaturesHelper.FEATURE_POCKET_ID, PaidFeaturesHelper.FEATURE_HAMMER_ID,
			PaidFeaturesHelper.FEATURE_CUSTOM_ID, PaidFeaturesHelper.FEATURE_ALL_ID);

	/**
	 * Registration order is the order in which touch events are forwarded; the capacity is only an
	 * initial size.
	 */
	private ArrayList<TouchListView> touchListViews = new ArrayList<TouchListView>(10);
	private AlertDialog.Builder builder;
	private AlertDialog playlistEmptyDialog;
	private MyDialog splashDialog;
	public interface MyOnTouchListener {
		void onTouch(MotionEvent ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// If super.onCreate throws while restoring from the saved bundle, it is called again with
    	// an empty bundle so the activity still starts; the delegator still receives the original
    	// bundle.
    	try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			super.onCreate(new Bundle());
		}
    	Log.d("","Activity onCreate()");
		// Only landscape gets the landscape delegator; portrait and any other orientation value
		// get the portrait one.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			delegator = new LandscapeDelegator();
		} else {
			delegator = new PortraitDelegator();
		}
		delegator.onCreate(savedInstanceState, this);
    	// The launch intent goes through the same path as later intents. The smp == null branch
    	// runs only once per activity instance, so the layout, tabs and receivers are set up a
    	// single time, before a search or a suggestion that launches the activity is handled.
    	onNewIntent(getIntent());

		// Both bindings share one connection, which tells the services apart by their binder type;
		// BIND_AUTO_CREATE creates a service that isn't running.
		bindService(new Intent(this, TracklistService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, MusicPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		store = new PlayStore(this);
		// iabStatus stays pending until this listener fires, and the inventory is queried only
		// when setup succeeds.
		store.startSetup(new PlayStore.SetupListener() {
			@Override
			public void onSetupFinished(boolean success) {
				iabStatus = success ? FeaturePurchaseAlert.IAB_STATUS_SETUP_OK : FeaturePurchaseAlert.IAB_STATUS_SETUP_FAILED;
				if (success) {
					updateInventory();
				}
			}
		});
	}

	/** Reads what the store knows of the products, and keeps what is bought. */
	private void updateInventory() {
		// Replaces the cached inventory, then writes the purchases it reports into preferences,
		// which the paid-feature checks read.
		inventory = store.queryInventory(PRODUCTS);
		PaidFeaturesHelper.updatePurchasesInPrefs(this, inventory);
	}

	private final PlayStore.PurchaseListener purchaseListener = new PlayStore.PurchaseListener() {
		@Override
		public void onPurchaseFinished(String sku, boolean bought) {
			// A cancelled or failed purchase leaves the cached inventory and preferences
			// unchanged.
			if (bought) {
				updateInventory();
			}
		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		delegator.onPostCreate(savedInstanceState);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof TracklistService.LocalBinder) {
				// The adapter is given to the fragment only once its list view exists. The
				// observer is also called at once, so the stopped player shows the first entry
				// now, not only at the next tracklist change.
				tracklistService = ((TracklistService.LocalBinder) service).getService();
				TracklistFragment tracklistFrag = delegator.getTracklistrFrag();
				if (tracklistFrag != null && tracklistFrag.getTrackListView() != null) {
					tracklistFrag.setAdapter(tracklistService.getTracklistAdapter());
				}
				tracklistService.getTracklistAdapter().registerDataSetObserver(trackInfoInitializer);
				trackInfoInitializer.onChanged();
			} else if (service instanceof MusicPlayerService.LocalBinder) {
				musicPlayerService = ((MusicPlayerService.LocalBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// No binder comes with a disconnect, so the service is identified by its component
			// class name.
			if (name.getClassName().equals(TracklistService.class.getName())) {
				tracklistService = null;
			} else if (name.getClassName().equals(MusicPlayerService.class.getName())) {
				musicPlayerService = null;
			}
		}
	};

	/** Lets the stopped player show the first tracklist entry once the tracklist is there and when it changes. */
	private final DataSetObserver trackInfoInitializer = new DataSetObserver() {
		@Override
		public void onChanged() {
			PlayerFragment playerFrag = delegator.getPlayerFrag();
			// The track info is refreshed only if the player fragment has a view and playback is
			// stopped. A player service that isn't bound yet counts as stopped, while a playing or
			// paused track keeps its info.
			if (playerFrag != null && playerFrag.getView() != null && (musicPlayerService == null
					|| musicPlayerService.getFullState().playerState == MusicPlayerService.PlayerState.Stopped)) {
				playerFrag.initTrackInfo();
			}
		}
	};

	/**
	 * Returns null before the service binds or after it disconnects.
	 */
	public TracklistService getTracklistService() {
		return tracklistService;
	}

	public MusicPlayerService getMusicPlayerService() {
		return musicPlayerService;
	}

	public Inventory getInventory() {
		return inventory;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		boolean fromSearchSubmit = false;
		boolean fromArtistSearchSuggestion = false;
		boolean fromAlbumSearchSuggestion = false;
		boolean fromTrackSearchSuggestion = false;
		boolean fromNotifAction = false;
		
		// Each flag needs an exact action match. With a null intent or action all flags stay
		// false, so only first-time setup can run.
		if(intent != null && intent.getAction() != null) {
			fromSearchSubmit = intent.getAction().equals(Intent.ACTION_SEARCH);
			fromArtistSearchSuggestion = intent.getAction().equals("com.quatavia.musicshaker.display_artist");
			fromAlbumSearchSuggestion = intent.getAction().equals("com.quatavia.musicshaker.display_album");
			fromTrackSearchSuggestion = intent.getAction().equals("com.quatavia.musicshaker.add_track");
			fromNotifAction = intent.getAction().equals(MyIntentAction.DO_LAUNCH_ACTIVITY_FROM_NOTIF);
		}
		
		// On a first start the screen is set up below first: a search or a suggestion is then
		// handled once the pages are laid out.
		if(fromSearchSubmit && smp != null) {
			// A typed search is not run; the user is told to pick a search suggestion instead.
			ToastHelper th = new ToastHelper(this);
			th.toastIt(R.string.please_use_search_suggestions, Toast.LENGTH_LONG);
		}
		else if(fromArtistSearchSuggestion && smp != null) {
			// Display the artist selected in the search suggestions.
			String artistKey = intent.getDataString();
			LibraryFragment libraryFrag = delegator.getLibraryFrag();
			delegator.displayLibraryFragment();
			libraryFrag.goBackToTopOnResume = false;
			libraryFrag.displayArtistAlbums(artistKey, 0, false);
		}
		else if(fromAlbumSearchSuggestion && smp != null) {
			// Display the tracks of the album selected in the search suggestions.
			LibraryFragment libraryFrag = delegator.getLibraryFrag();
			delegator.displayLibraryFragment();
			libraryFrag.goBackToTopOnResume = false;
			// The data string is the album key from the suggestion.
			libraryFrag.displayAlbumTracks(intent.getDataString(), 0, -1);
		}
		else if (fromTrackSearchSuggestion && smp != null) {
			// Add the track to the tracklist
			String trackPath = intent.getDataString();
			delegator.getLibraryFrag().prepareContextualOptions(-2, trackPath);
		}
		// Otherwise set up the activity
		else if(smp == null) {
			// ...On first startup: the delegator sets the layout and the tabs
			delegator.onNewIntent(intent);
			initInstanceVars();

			if(PrefsHelper.isNewUser(this)) {
				showSplashScreen(R.string.splash_new_user_title, R.string.splash_new_user_msg);
			}
			// Determine if this is an APK updater:
			else {
				int currentVersion = MiscUtils.getVersionNumber(this);
				int lastVersionUsed = PrefsHelper.isUpdater(this);
				// A value of 0 means no earlier version was recorded, so no changelog is shown.
				if(lastVersionUsed != 0) {
					String changelog = "";
					Resources res = getResources();
					// Collects every existing ver_N string from lastVersionUsed + 1 through
					// currentVersion + 1 and skips ids that don't exist. For example, last 5 and
					// current 7 look up ver_6, ver_7 and ver_8, joined in that order before the
					// bugfix line.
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
			filter.addAction(MyIntentAction.IS_NO_SONG_IN_PLAYLIST);
			filter.addAction(MyIntentAction.IS_NO_ACC_WHILE_SCREEN_OFF);
			filter.addAction(MyIntentAction.DO_SHUTDOWN);
			filter.addAction(MyIntentAction.DO_ASK_FOR_TTS_INSTALL);
			filter.addAction(MyIntents.POPUP_BUY_PROCESS);
			filter.addAction(MyIntents.BUY_FEATURE);
			filter.addAction(MyIntents.POPUP_MESSAGE);
			// Only senders holding the internal permission can deliver these actions. The null
			// handler makes onReceive run on the main thread.
			registerReceiver(receiver, filter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);

			IntentFilter delegatorFilter = new IntentFilter();
			delegatorFilter.addAction(MyIntentAction.IS_START_DRAG_FROM_MUSIC_LIBRARY);
			delegatorFilter.addAction(MyIntentAction.IS_STOP_DRAG_FROM_MUSIC_LIBRARY);
			delegatorFilter.addAction(MyIntents.DISPLAY_LIBRARY);
			delegatorFilter.addAction(MyIntentAction.IS_TRACKINFO_BG_CLICKED);
			// The delegator's own receiver gets the drag, library display and track info click
			// actions.
			registerReceiver(delegator.getReceiver(), delegatorFilter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);

			// On this first pass the search or suggestion intent was only used for setup. Posting
			// to the decor view reruns onNewIntent after the first layout, when smp is set, so one
			// of the handling branches above takes it.
			if (fromSearchSubmit || fromArtistSearchSuggestion || fromAlbumSearchSuggestion || fromTrackSearchSuggestion) {
				final Intent launch = intent;
				// runs after the first layout, which creates the pages
				getWindow().getDecorView().post(new Runnable() {
					@Override
					public void run() {
						onNewIntent(launch);
					}
				});
			}
		}
		
		// Runs on every intent from the notification, whatever branch ran above.
		if(fromNotifAction) {
			sendBroadcast(new Intent(MyIntentAction.IS_ACTIVITY_LAUNCHED_FROM_NOTIF));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set when the alert couldn't be shown from the receiver. It is shown here and cleared so
		// it appears only once.
		if(displayNoAccAlert) {
			SimpleAlert sa = SimpleAlert.newInstance(R.string.warning_title, R.string.no_acc_while_screen_off);
			sa.show(getFragmentManager(), "");
			displayNoAccAlert = false;
		}
		delegator.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The tracklist is saved only when music is stopped or the player state is not known yet,
		// so a running playback is never saved over.
		if(tracklistService != null && (musicPlayerService == null
				|| musicPlayerService.getFullState().playerState == MusicPlayerService.PlayerState.Stopped)) {
			tracklistService.saveCurrentTracklist();
		}
		delegator.onPause();
	}

	/**
	 * Initialize the important (and often at least semi-global) instance
	 * variables.
	 */
	private void initInstanceVars() {
		// Assigning smp ends first-time setup; the cast fails if the application object is of
		// another class.
		smp = (SensorMusicPlayer) getApplication();
		// One splash dialog and one builder are reused for every splash and empty-playlist prompt.
		splashDialog = new MyDialog(this);
		builder = new AlertDialog.Builder(this);
	}

	/**
	 * Ensure that touch events are forwarded to the managed touch list views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (TouchListView list : touchListViews) {
			// Each list is asked to intercept until it declines once; after that it no longer
			// intercepts but still gets every touch event. The delegator then goes next, and the
			// default dispatch runs only if the delegator returns false.
			if (!list.isNoInterceptAnymore()) {
				if (!list.onHackedInterceptTouchEvent(ev)) {
					list.setNoInterceptAnymore(true);
				}
			}
			list.onHackedTouchEvent(ev);
		}
		return delegator.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	/**
	 * Register this TouchListView, so that it can receive android touch events
	 * when needed.
	 * 
	 * @param lv
	 *            The TouchListView that needs touch events.
	 */
	public void registerTouchListView(TouchListView lv) {
		// Removing first keeps each list at most once and moves a re-registered list to the end.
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
		// The delegator handles back first, for example to step out of an artist in the library
		// or to return to the player.
		if(!delegator.onBackPressed()) {
			// Stop the track if the player is paused
			if(musicPlayerService != null
					&& musicPlayerService.getFullState().playerState == MusicPlayerService.PlayerState.PausedByUser)
				sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delegator handles the item first, and the default handling runs only if it returns
		// false.
		return delegator.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA window surface.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		delegator.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		delegator.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Closes the shared reusable media cursor if it is still open.
		Cursor c = MediastoreHelper.getInstance(this).getReusableCursor();
		if (c != null && !c.isClosed())
			c.close();
		try {
			// Both receivers are registered together during first-time setup. If setup never ran,
			// the first unregister throws and the second is skipped as well.
			unregisterReceiver(receiver);
			unregisterReceiver(delegator.getReceiver());
		}
		catch(IllegalArgumentException e) {
			// Receiver was never registered => All is good, there is nothing to do.
		}
		if (tracklistService != null) {
			// The observer is removed before unbinding, so later tracklist changes no longer call
			// back into this activity.
			tracklistService.getTracklistAdapter().unregisterDataSetObserver(trackInfoInitializer);
		}
		// One unbind releases the connection used for both service bindings.
		unbindService(serviceConnection);
		delegator.onDestroy();
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyIntentAction.IS_NO_SONG_IN_PLAYLIST)) {
				// The prompt is built only when neither the splash nor an earlier prompt is
				// showing, so repeated broadcasts don't stack dialogs. The shared builder gets its
				// message and buttons again on each use.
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
					try {
						// A failure to create or show the dialog is logged and no prompt appears.
						playlistEmptyDialog = builder.create();
						playlistEmptyDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (action.equals(MyIntentAction.IS_NO_ACC_WHILE_SCREEN_OFF)) {
				SimpleAlert sa = SimpleAlert.newInstance(R.string.warning_title, 
						R.string.no_acc_while_screen_off);
				try {
					sa.show(getFragmentManager(), "");
				}
				catch(IllegalStateException e) {
					displayNoAccAlert = true;
				}
			}
			else if (action.equals(MyIntentAction.DO_SHUTDOWN)) {
				finish();
			}
			else if (action.equals(MyIntentAction.DO_ASK_FOR_TTS_INSTALL)) {
				startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
			}
			else if (action.equals(MyIntents.POPUP_BUY_PROCESS)) {
				SkuDetails details = inventory == null ? null
						: inventory.getSkuDetails(intent.getStringExtra(MyIntents.FEATURE_ID_KEY));
				// The days left can be negative. For example, a 14-day trial with 3 days since
				// install gives 11, and 20 days since install gives -6.
				int daysLeft = Config.TRIAL_PERIOD_IN_DAYS - PaidFeaturesHelper.getDaysSinceInstall(MainActivity.this);
				// The image extra defaults to 0 when missing.
				FeaturePurchaseAlert.newInstance(details, intent.getIntExtra(MyIntents.FEATURE_IMG_KEY, 0),
						daysLeft, iabStatus).show(getFragmentManager(), "buy");
			}
			else if (action.equals(MyIntents.BUY_FEATURE)) {
				// The feature id comes from the broadcast, and purchaseListener refreshes the
				// inventory only when the purchase succeeds.
				store.launchPurchaseFlow(MainActivity.this, intent.getStringExtra(MyIntents.FEATURE_ID_KEY), purchaseListener);
			}
			else if (action.equals(MyIntents.POPUP_MESSAGE)) {
				// A plain message with an OK button that only closes the dialog.
				new AlertDialog.Builder(MainActivity.this).setMessage(intent.getStringExtra(MyIntents.MESSAGE_KEY))
						.setPositiveButton(android.R.string.ok, null).show();
			}
		}

	};
	
	/**
	 * Set by the receiver when the no-accelerometer alert can't be shown yet, and consumed in
	 * onResume.
	 */
	protected boolean displayNoAccAlert = false;

	/**
	 * Used by the empty-playlist prompt's yes button to open the library page.
	 */
	public void displayAddMusicFragment() {
		delegator.displayLibraryFragment();
	}

	private void showSplashScreen(int titleResource, int textResource) {
		// Does nothing if the splash is already showing. Otherwise it resets the layout, title,
		// text and icon each time, and a failure to show is only logged.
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
	
	/**
	 * Same steps as the resource-id overload, but with literal text; used for the version title
	 * and changelog.
	 */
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
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
