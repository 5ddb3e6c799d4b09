/*
 * Shows the tracklist held by the activity's TracklistService in a drag-and-drop list, where the
 * user can play, reorder, remove, sort and save it as a media store playlist. onCreateView
 * inflates the layout and runs initVars before initListeners, because the listeners attach to
 * views found in initVars. A broadcast receiver is registered in onResume and unregistered in
 * onPause; it reacts to playback starts, tracklist clearing and drags coming from the music
 * library. The field mState records whether the current track is on screen, and a new playing
 * track only refreshes and scrolls the list while it is SHOWING_CURRENT. The playlist bar shows
 * the playlist whose id is stored in preferences, where -1 hides it.
 */
package com.quatavia.musicshaker.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.PrefsActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.adapter.SpinnerAdapter;
import com.quatavia.musicshaker.adapter.TracklistAdapter;
import com.quatavia.musicshaker.components.MySpinner;
import com.quatavia.musicshaker.components.TouchListView;
import com.quatavia.musicshaker.dialog.ChooseActionAlert;
import com.quatavia.musicshaker.dialog.ConfirmationAlert;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.vo.TrackSorting;

import java.util.ArrayList;

public class TracklistFragment extends MyFragment implements ActionProviderFragment, AbsListView.OnScrollListener {

	/**
	 * Extra key that carries the target position in the IS_ITEM_DROPPED_IN_TRACKLIST broadcast
	 * sent when a track is dropped from another list.
	 */
	public static final String ITEM_DROPPED_POS_KEY = "dropped at";

	/**
	 * Set in onAttach from the hosting activity, and every service lookup goes through it, so the
	 * other methods assume the fragment is attached.
	 */
	private MainActivity mainActivity;
	/**
	 * The application object, used as a preferences context and to flag that a drop from the
	 * library is in progress.
	 */
	private SensorMusicPlayer smp;
	private MediastoreHelper mediastoreHelper;
	private ToastHelper toastHelper;
	private TouchListView trackListView;
	/**
	 * Hidden in initVars and again on every drop.
	 */
	private ImageButton deleteBtn;
	private View mainView;

	/** An adapter only needed for the <code>Spinner</code> menu item */
	private SpinnerAdapter mSpinnerAdapter;

	/** Playlist edit bar */
	private ViewGroup playlistTextBar;
	private TextView playlistTextView;
	private Button exitPlaylistBtn;

	/** Whether the current track is shown or the user scrolled away from it */
	private State mState = State.SHOWING_CURRENT;

	/**
	 * Only stored and returned here; onCreate starts it as ORIENTATION_UNKNOWN.
	 */
	private Orientation orientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOrientation(Orientation.ORIENTATION_UNKNOWN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.tracklist_frag, container,false);
		// initVars must come first: refreshPlaylistTextBar needs playlistTextBar and
		// mediastoreHelper, and initListeners needs the list and buttons it looks up.
		initVars();
		initListeners();
		refreshPlaylistTextBar();
		return mainView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tracklist_options, menu);
		MySpinner spinner = (MySpinner) menu.findItem(R.id.option_ordering_spinner).getActionView();
		spinner.setAdapter(mSpinnerAdapter);
		// Restores the ordering position saved in preferences.
		spinner.setSilentSelection(PrefsHelper.getOrderingSpinnerPos(mainActivity));
		spinner.setMyOnItemSelectedListener(new MySpinner.MyOnItemSelectedListener() {
			@Override
			public void onItemManualySelected(int position) {
				// The chosen index selects a sorting from TrackSorting.trackSortingList, the same
				// list the spinner adapter is built from in initVars, so both must keep the same
				// order. The scroll to the current track waits for the sort's callback, while the
				// list is refreshed as soon as the sort is requested.
				mainActivity.getTracklistService().sortTracklist(
						(ArrayList<Track>) mainActivity.getTracklistService().getTracklistAdapter().getAllItems(),
						TrackSorting.trackSortingList[position],
						new TracklistService.TrackSortingListener() {
							@Override
							public void onFinishSorting() {
								scrollToCurrentTrack();
							}
						});
				updateTrackListView();
			}
			// The framework's selection callbacks do nothing; only onItemManualySelected reorders
			// the tracklist.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) { }
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Known items are reported as handled; unknown ids fall through to the superclass.
		boolean retval = true;
		switch(item.getItemId()){
		case R.id.option_display_prefs:
			startActivity(new Intent(mainActivity,PrefsActivity.class));
			break;
		case R.id.option_clear_tracklist:
			// The list is refreshed as soon as the confirmation is requested; the receiver
			// refreshes again when IS_PLAYLIST_CLEARED arrives.
			mainActivity.getTracklistService().clearPlaylistWithConfirmation(mainActivity);
			updateTrackListView();	
			break;
		case R.id.option_save_tracklist:
			saveTracklistAs();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Broadcasts sent while paused are missed because the receiver is unregistered in onPause,
		// so every view is resynced here.
		registerReceiverAndActions();
		refreshAllViews();
		// onPause and onStop hide the view, so it has to be made visible again on each resume.
		getView().setVisibility(View.VISIBLE);
	}
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		mainActivity = (MainActivity) getActivity();
		smp = (SensorMusicPlayer) mainActivity.getApplication();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getView().setVisibility(View.GONE);
	}
	@Override
	public void onPause() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged.
			mainActivity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.e(e.getMessage());
		}
		getView().setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void registerReceiverAndActions() {
		IntentFilter iff = new IntentFilter();
		iff.addAction(MusicPlayerService.IS_START_PLAYING_TRACK);
		iff.addAction(MyIntentAction.IS_PLAYLIST_CLEARED);
		iff.addAction(MyIntentAction.IS_START_DRAG_FROM_MUSIC_LIBRARY);
		iff.addAction(MyIntentAction.IS_STOP_DRAG_FROM_MUSIC_LIBRARY);
		// Only senders holding the internal broadcast permission can reach this receiver.
		mainActivity.registerReceiver(receiver, iff, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);
	}

	/** 
	 * Ask user for a playlist name and save current tracklist under it. 
	 * Asks for confirmation before replacing a playlist of the same name.
	 * */
	private void saveTracklistAs() {

		// With an empty list the user only gets a toast and no dialog opens.
		if (trackListView.getCount() < 1) {
			toastHelper.toastIt(R.string.empty_playlist);
		} else {
			// UI
			LayoutInflater li = (LayoutInflater)  mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View input_view = li.inflate(R.layout.save_playlist_input, null, false);
			final AutoCompleteTextView input = (AutoCompleteTextView) input_view.findViewById(R.id.save_playlist_input);
			input.setHint(R.string.choose_a_playlist_name);

			// Autocompletion
			Cursor playlists = mediastoreHelper.getAllMediaStorePlaylists();
			ArrayList<String> suggestions = new ArrayList<String>();
			if (playlists != null && playlists.getCount() > 0 && playlists.moveToFirst()) {
				suggestions.add(playlists.getString(1));
				while (playlists.moveToNext())
					suggestions.add(playlists.getString(1));
			}
			// The cursor is closed once the names are copied, since only the copied strings are
			// used afterwards.
			if (playlists != null)
				playlists.close();
			ArrayAdapter<String> suggestionsAdapter =  new ArrayAdapter<String>(smp,android.R.layout.simple_dropdown_item_1line,suggestions);
			input.setAdapter(suggestionsAdapter);
			// The widget takes a threshold below 1 as 1: suggestions show from the first character.
			input.setThreshold(0);

			Runnable runnableSavePlaylist = new Runnable() {
				@Override  
				public void run() {
					TracklistService tlService = mainActivity.getTracklistService();
					// The name is trimmed, so a blank entry counts as empty and only shows a
					// toast.
					String playlistName = input.getText().toString().trim();

					if(playlistName.length()<1){
						toastHelper.toastIt(R.string.plz_insert_non_null);
					} else {
						// A negative id means no playlist with this name exists yet.
						int playlistId = mediastoreHelper.idForPlayList(playlistName);

						if (playlistId < 0) {
							/* we save the tracklist to a new playlist */
							playlistId = tlService.saveTracklistToPlaylist(playlistName);
							tlService.saveCurrentTracklist();
							SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
							PrefsHelper.setTracklistPlaylistId(ed, playlistId);
							ed.apply();
							toastHelper.toastIt(R.string.playlist_saved);
							refreshPlaylistTextBar(playlistId);
						} else {
							// For an existing name a second confirmation is shown first; only its
							// action overwrites the playlist, and a returned id of 0 is shown as
							// an error.
							Runnable runnableReplacePlaylist = new Runnable() {
								@Override  
								public void run() {
									int playlistId = tlService.saveTracklistToPlaylist(playlistName);
									if (playlistId != 0) {
										toastHelper.toastIt(R.string.playlist_saved);
										SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
										PrefsHelper.setTracklistPlaylistId(ed, playlistId);
										ed.apply();
										refreshPlaylistTextBar();
										// After a replacement the playlist id is also passed to
										// removeLockedPlaylist.
										PrefsHelper.removeLockedPlaylist(
												mainActivity,
												playlistId);
									} else {
										toastHelper.toastIt("Error");
									}

								}
							};
							// This second dialog has no input view and gets
							// runnableReplacePlaylist as its action.
							ConfirmationAlert confReplacePlaylist = ConfirmationAlert.newInstance(
									-1,
									R.string.confirm_save_playlist_dialog,
									android.R.string.ok,
									R.string.no,
									null,
									runnableReplacePlaylist
									);
							confReplacePlaylist.show(getFragmentManager(), "tag");
						}
					}
				}};
				// The naming dialog embeds the input view; the save logic above runs only when the
				// dialog fires runnableSavePlaylist.
				ConfirmationAlert confSavePlaylist = ConfirmationAlert.newInstance(
						-1,
						R.string.save_btn_label,
						android.R.string.ok,
						android.R.string.cancel,
						input_view,
						runnableSavePlaylist,
						null);
				confSavePlaylist.show(getFragmentManager(), "tag");	
		}		
	}

	/**
	 * Returns 0 while the tracklist service is unavailable, so callers then treat the first row as
	 * current.
	 */
	private int getCurrentTracklistPos() {
		int currentTracklistCursorPos = 0;
		TracklistService tlService = mainActivity.getTracklistService();
		if (tlService != null) {
			currentTracklistCursorPos = tlService.getCurrentPos();
		}
		return currentTracklistCursorPos;
	}

	/**
	 * @return posNeedingRefresh 
	 */
	public int scrollToCurrentTrack() {
		// posNeedingRefresh is the current row's index among the visible children: with current 10
		// and first visible 7 it is 3. Outside the visible range it matches no child, so no row is
		// highlighted.
		final int currentTracklistCursorPos = getCurrentTracklistPos();
		int firstVisiblePos = trackListView.getFirstVisiblePosition();
		int lastVisiblePos = trackListView.getLastVisiblePosition();
		int posNeedingRefresh = currentTracklistCursorPos - firstVisiblePos;

		setSelectedView(posNeedingRefresh);
		// If the current row is at or above the first visible row, the list selects two rows above
		// it, clamped at 0: current 10 with first visible 12 selects 8.
		if (currentTracklistCursorPos < firstVisiblePos + 1) {
			final int scrollToPos = Math.max(0, currentTracklistCursorPos-2);
			// The selection is posted to the list's message queue rather than set directly.
			trackListView.post(new Runnable() {
				@Override public void run() {
					trackListView.setSelection(scrollToPos);
				}
			});
		} else if (currentTracklistCursorPos > lastVisiblePos-1) {
			// If the current row is at or below the last visible row, the list selects two rows
			// above it: current 30 with last visible 25 selects 28.
			final int scrollToPos = currentTracklistCursorPos-2;
			trackListView.post(new Runnable() {
				@Override public void run() {
					trackListView.setSelection(scrollToPos);
				}
			});
		}
		// The state becomes SHOWING_CURRENT even when no scroll was needed.
		mState = State.SHOWING_CURRENT;
		Log.d("Tracklist state set to " + mState.name());
		return posNeedingRefresh;
	}

	/**
	 * childPos is an index among the attached child views, not an adapter position. Every other
	 * attached child gets its frame set INVISIBLE, which keeps the row layout unchanged.
	 */
	private void setSelectedView(int childPos) {
		for (int i = 0; i < trackListView.getChildCount(); i++) {
			boolean selected = i == childPos ? true : false;
			View itemView = trackListView.getChildAt(i);
			if (itemView != null) {
				if (selected) {
					itemView.findViewById(R.id.tracklist_item_selected_frame).setVisibility(View.VISIBLE);
				} else {
					itemView.findViewById(R.id.tracklist_item_selected_frame).setVisibility(View.INVISIBLE);					
				}
			}
		}
	}

	/**
	 * Finds the playing track's adapter position with firstIndexOf, so with duplicate entries the
	 * first match becomes current. It stores the track as last played, updates the current
	 * position and then scrolls. Without a connected music service only the list and the bar are
	 * refreshed.
	 */
	private void refreshAllViews() {
		updateTrackListView();
		refreshPlaylistTextBar();
		MusicPlayerService mpService = mainActivity.getMusicPlayerService();
		if (mpService == null) {
			Log.e("cannot refresh tracklist if musicPlayerService is not connected yet (is it normal ?");
		} else {
			Track currentTrack = mpService.getFullState().currentTrack;
			if (currentTrack != null && mainActivity != null && mainActivity.getTracklistService() != null) {
				int newCurrentPos = mainActivity.getTracklistService().getTracklistAdapter().firstIndexOf(currentTrack);
				SharedPreferences.Editor ed = PrefsHelper.getAPrefEditor(mainActivity);
				PrefsHelper.setLastPlayedTrack(ed, currentTrack);
				mainActivity.getTracklistService().setCurrentPos(newCurrentPos);
				ed.apply();
				scrollToCurrentTrack();
			}				
		}
	}

	private void refreshPlaylistTextBar() {
		int playlistId = PrefsHelper.getTracklistPlaylistId(smp);
		refreshPlaylistTextBar(playlistId);
	}

	/**
	 * An id above -1 shows the bar with the playlist name looked up from the media store; -1 hides
	 * it. Before the view is inflated nothing happens.
	 */
	private void refreshPlaylistTextBar(int playlistId) {
		if (playlistTextBar != null) {
			if (playlistId > -1) {
				playlistTextBar.setVisibility(View.VISIBLE);
				String playlistName = mediastoreHelper.nameForPlaylistId(playlistId);
				playlistTextView.setText(playlistName);
			} else {
				playlistTextBar.setVisibility(View.GONE);
			}
		}
	}

	/** Notifies the tracklist adapter that its data set changed,
	 * which refreshes the tracklistFrag's ListView
	 */
	private void updateTrackListView() {
		// Any exception, such as when getTracklistService() still returns null, is printed and
		// swallowed, so callers may run this before the service is bound.
		try{
			mainActivity.getTracklistService().getTracklistAdapter().notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initVars() {
		toastHelper = new ToastHelper(mainActivity);
		trackListView = (TouchListView) mainView.findViewById(R.id.trackList);
		deleteBtn = (ImageButton) mainView.findViewById(R.id.tracklist_delete_btn);
		deleteBtn.setVisibility(View.GONE);
		// The adapter is attached only if the service is already available; otherwise setAdapter
		// can attach it later.
		if (trackListView.getAdapter() == null && mainActivity.getTracklistService() != null) {
			setAdapter(mainActivity.getTracklistService().getTracklistAdapter());
		}
		// These listener fields are initialized when the fragment is constructed, so they already
		// exist here.
		trackListView.setDropListener(onDrop);
		trackListView.setDragListener(onDrag);
		trackListView.setRemoveListener(onRemove);
		trackListView.setOnScrollListener(this);

		playlistTextBar = (ViewGroup) mainView.findViewById(R.id.playlist_edit_textBar_ctnr);
		playlistTextView = (TextView) mainView.findViewById(R.id.playlist_edit_textView);
		exitPlaylistBtn = (Button) mainView.findViewById(R.id.stop_edit_playlist_btn);
		mediastoreHelper = MediastoreHelper.getInstance(mainActivity);
		mSpinnerAdapter = new SpinnerAdapter(mainActivity, TrackSorting.trackSortingList);
	}

	private void initListeners() {
		// Selecting a track in tracklist results in this track to be played.
		trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				// A tap makes that position current, asks the service to play it, and highlights
				// the tapped child at once instead of waiting for the playback broadcast.
				Track track = mainActivity.getTracklistService().getTrackAt(position);
				mainActivity.getTracklistService().setCurrentPos(position);
				MusicPlayerService.postPlayTrack(mainActivity, track);
				setSelectedView( trackListView.indexOfChild(item));

			}
		});

		trackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final TracklistService tracklistService = mainActivity.getTracklistService();
				final int finalPosition = position;
				final int selectedTrackPos = position;
				// Labels and actions are built as parallel lists in the same order; for the
				// current track both lists leave out play next.
				boolean isCurrent = position == tracklistService.getCurrentPos() ? true : false;
				Resources res = getResources();

				ArrayList<CharSequence> items = new ArrayList<CharSequence>();
				if (!isCurrent)
					items.add(res.getString((R.string.play_next)));
				items.add(res.getString(R.string.remove));
				items.add(res.getString(R.string.remove_others));
				items.add(res.getString(R.string.delete_item_from_storage));

				ArrayList<Runnable> actions = new ArrayList<Runnable>();
				if (!isCurrent) {
					actions.add(new Runnable() {
						@Override  
						public void run() {
							int oldPlaylistCursorPos = mainActivity.getTracklistService().getCurrentPos();
							// Moves the chosen track to just after the current one: with current
							// 3, track 7 goes to 4.
							tracklistService.moveTrackTo(finalPosition, oldPlaylistCursorPos+1);
							updateTrackListView();
						}
					});
				}
				actions.add(new Runnable() {
					@Override  
					public void run() {
						tracklistService.removeTrackAt(selectedTrackPos);
						updateTrackListView();
					}
				});
				actions.add(new Runnable() {
					@Override  
					public void run() {
						// The track is read before clearAll, which empties the positions, and then
						// added back as the only entry.
						Track toKeep = tracklistService.getTrackAt(selectedTrackPos);
						tracklistService.clearAll(false, false); // delete but don't wipe the file
						tracklistService.addToTrackList(toKeep); // so we don't need to use removeAt()
						updateTrackListView();
					}
				});
				final boolean isCurrentFinal = isCurrent;
				actions.add(new Runnable() {

					@Override
					public void run() {
						// isCurrent is passed on so the service knows whether the playing track is
						// being deleted.
						tracklistService.removeTrackFromSD(selectedTrackPos, getFragmentManager(),
								isCurrentFinal);
						updateTrackListView();
					}
				});

				ChooseActionAlert caa = ChooseActionAlert.newInstance(
						TracklistFragment.this, 
						items, 
						actions);
				caa.show(getFragmentManager(), "tag");
				return true;
			}
		});

		// Leaving playlist edit saves the tracklist both before and after the stored playlist id
		// is reset to -1, and the bar then hides because the id is -1.
		exitPlaylistBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mainActivity.getTracklistService().saveCurrentTracklist();
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
				PrefsHelper.setTracklistPlaylistId(ed, -1);
				ed.apply();
				mainActivity.getTracklistService().saveCurrentTracklist();
				refreshPlaylistTextBar();			
			}
		});
	}

	/** Modifies the tracklist's content if a user swaps two elements */
	private final TouchListView.DropListener onDrop =
			new TouchListView.DropListener() {

		// A target of -2 is turned into the current count, which appends the track.
		public void drop(int from, int to, boolean fromAnotherList) {
			final TracklistService tracklistService = mainActivity.getTracklistService();
			// -2 means the track was dropped past the end of the list
			if (to == -2) {
				to = tracklistService.getCount();
			}
			deleteBtn.setVisibility(View.GONE);
			int currentCursorPos = tracklistService.getCurrentPos();
			PrefsHelper.getAPrefEditor(mainActivity);
			if (fromAnotherList) { // track comes from library
				// A track from the library is not inserted here: the application is flagged and
				// the target position is broadcast for the library side to insert. The cursor
				// moves when the insert lands before it: current 5, dropped at 2, gives 6.
				smp.setTrackListIsProcessingADrop(true);
				Intent intent = new Intent(MyIntentAction.IS_ITEM_DROPPED_IN_TRACKLIST);
				intent.putExtra(ITEM_DROPPED_POS_KEY, to);
				mainActivity.sendBroadcast(intent);

				// if Library is a copy, cursor should now point to the same old track
				if (to < currentCursorPos)
					currentCursorPos += 1;

			} else { // track comes from Tracklist (and therefore is not a copy)
				// Keeps the cursor on the same track: from 8 to 3 with current 5 gives 6; from 2
				// to 7 with current 5 gives 4; moving the current track itself from 5 to 9 gives
				// 9. Other moves leave it unchanged.
				if (from > currentCursorPos && to <= currentCursorPos) {
					// 		if track was after current and is placed before...
					currentCursorPos += 1;
				} else if (from < currentCursorPos && to >= currentCursorPos) {
					//		if track was before current and is placed after...
					currentCursorPos -= 1;
				} else if (from == currentCursorPos) {
					currentCursorPos += to - from;
				}

				// The item is read before removal, since the remove shifts positions.
				Track item = mainActivity.getTracklistService()
						.getTracklistAdapter().getItem(from);

				mainActivity.getTracklistService().setCurrentPos(currentCursorPos);
				mainActivity.getTracklistService().getTracklistAdapter().remove(item);
				try {
					mainActivity.getTracklistService().getTracklistAdapter().insert(item, to);
				} catch (IndexOutOfBoundsException ioobe) {
					// An out-of-range target makes the item go to the end of the list instead.
					mainActivity.getTracklistService().getTracklistAdapter().
					insert(item, Math.max(mainActivity.getTracklistService().getTracklistAdapter().
							getCount(), 0));
				}

				updateTrackListView();
			}
			// The highlight is recomputed from the adjusted cursor, since rows may have shifted.
			int posRefresh = currentCursorPos - trackListView.getFirstVisiblePosition();
			setSelectedView(posRefresh);
		}
	};

	private final TouchListView.DragListener onDrag =
			new TouchListView.DragListener() {

		// Both drag callbacks are empty.
		public void drag(int from, int to, View item) {
		}

		@Override
		public void startDrag(int from, int to, View item) {
		}

	};

	private final TouchListView.RemoveListener onRemove = 
			new TouchListView.RemoveListener() {
		@Override
		public void remove(final int which) {
			// The list's remove gesture removes that adapter position from the tracklist.
			mainActivity.getTracklistService().removeTrackAt(which);
			updateTrackListView();
		}
	};

	public void setAdapter(TracklistAdapter adapter) {
		trackListView.setAdapter(adapter);
	}

	private enum State {
		SHOWING_CURRENT, SCROLLED_BY_USER
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change, idle included, marks the list as scrolled away; onScroll then
		// recomputes the state.
		mState = State.SCROLLED_BY_USER;
		Log.d("Tracklist state set to " + mState.name());
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int currentPos = getCurrentTracklistPos();
		// The inequalities are strict, so a current track on the first or last visible row counts
		// as scrolled away: first 4, last 12 and current 4 gives SCROLLED_BY_USER.
		if (trackListView.getFirstVisiblePosition() < currentPos && currentPos < trackListView.getLastVisiblePosition())
			mState = State.SHOWING_CURRENT;
		else
			mState = State.SCROLLED_BY_USER;
		Log.d("Tracklist state set to " + mState.name());
	}

	/**
	 * A <code>TracklistFragment</code>'s broadcast receiver 
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MyIntentAction.IS_PLAYLIST_CLEARED.equals(action)){
				updateTrackListView();
				scrollToCurrentTrack();
			} else if(MyIntentAction.IS_START_DRAG_FROM_MUSIC_LIBRARY.equals(action)) {
				updateTrackListView();
				// During a library drag the list is told the drag began elsewhere and is
				// registered with the activity; the stop broadcast undoes both.
				trackListView.setDragStartedInAnotherList(true);
				mainActivity.registerTouchListView(trackListView);
			} else if(MyIntentAction.IS_STOP_DRAG_FROM_MUSIC_LIBRARY.equals(action)) {
				trackListView.setDragStartedInAnotherList(false);
				mainActivity.unregisterTouchListView(trackListView);

				updateTrackListView();

			} else if (MusicPlayerService.IS_START_PLAYING_TRACK.equals(action)) {
				// A newly playing track refreshes and scrolls the list only if the user has not
				// scrolled away from the current track.
				if (mState.equals(State.SHOWING_CURRENT))
					refreshAllViews();
			}
		}
	};

	@Override
	public void onActionChosen() {
	}

	@Override
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Regaining focus scrolls back to the current track, which also resets the state to
	 * SHOWING_CURRENT.
	 */
	@Override
	public void onFocusGain() {
		scrollToCurrentTrack();
	}

	@Override
	public void onFragmentTabReselected() {
		// Reselecting the tab scrolls back to the current track in the same way.
		scrollToCurrentTrack();
	}

	@Override
	public Orientation getOrientation() {
		return orientation;
	}

	public TouchListView getTrackListView() {
		return trackListView;
	}
}
