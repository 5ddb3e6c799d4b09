/*
 * Shows the current playlist in a drag-and-drop list and lets the user add music, reshuffle, save
 * or clear it, with the playing row highlighted. Rows come from the shared TracklistManager.tracks
 * list through a TrackAdapter, and the list listeners, action bar buttons and options menu all
 * call back into this activity's package-level methods. playingPosition is read from the
 * preferences on create and resume and drives highlightPlayingTrack(). The broadcast receiver is
 * registered only between onResume() and onPause(), and the tracklist is saved on destroy and when
 * a pause ends the activity.
 */
package com.quatavia.musicshaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.quatavia.musicshaker.components.DropListener;
import com.quatavia.musicshaker.components.RemoveListener;
import com.quatavia.musicshaker.components.TouchListView;
import com.quatavia.musicshaker.core.ActionBarHelper;
import com.quatavia.musicshaker.core.LibraryHelper;
import com.quatavia.musicshaker.core.Notifier;
import com.quatavia.musicshaker.core.PreferencesHelper;
import com.quatavia.musicshaker.core.TracklistManager;
import com.quatavia.musicshaker.help.HelpScreen;
import com.quatavia.musicshaker.intent.MyIntentAction;

/**
 * Shows and edits the current playlist.
 */
public class TracklistActivity extends Activity {
	Notifier notifier;
	
	/* Model */
	TouchListView trackList;

	/* Views */
	View playingRow;

	/* Adapters */
	TrackAdapter trackAdapter;

	/* Injectables */
	LibraryHelper libraryHelper;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Index of the playing track in the adapter; -1 after a reshuffle, until the position is read
	 * again.
	 */
	int playingPosition = 0;
	
	// receives playback and playlist changes
	private BroadcastReceiver trackReceiver = new TracklistReceiver(this);

	final void openAddMusic() {
		((SensorMusicPlayer) getApplication()).getPlayerState().save();
		
		Intent intent = new Intent("com.quatavia.musicshaker.AddMusicActivity");
		// The "from" extra tells the add-music screen that it was opened from the tracklist.
		intent.putExtra("from", "tracklist");		
		startActivity(intent);
	}

	final void reshuffle() {
		sendBroadcast(new Intent("reshuffle playlist"));
		// The old index no longer matches the reshuffled order, so it is cleared before the rows
		// redraw.
		playingPosition = -1;
		trackAdapter.notifyDataSetChanged();
	}

	
	final void savePlaylist() {
		// An empty playlist only shows a message and opens no dialog.
		if (trackList.getCount() <= 0)
			notifier.show(R.string.empty_playlist);
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = factory.inflate(R.layout.save_playlist_input, null, false);
			EditText input = (EditText) v.findViewById(R.id.save_playlist_input);
			input.setHint(R.string.choose_a_playlist_name);
			alert.setView(v);
			alert.setMessage(R.string.save_btn_label);
			// The listener gets the EditText itself and reads the name when OK is pressed.
			alert.setPositiveButton(android.R.string.ok, new SavePlaylistListener(this, input));
			alert.setNegativeButton(android.R.string.cancel, new CancelSaveListener(this));

			alert.show();
		}
	}

	final void highlightPlayingTrack() {
		int firstPos = trackList.getFirstVisiblePosition();
		int lastPos = trackList.getLastVisiblePosition();

		// Turns the adapter index into an index among the visible child views: with rows 5 to 12
		// on screen and track 7 playing, the row is child 2.
		int currentRow = playingPosition - firstPos;

		// getChildAt returns null when the playing track is not among the visible children, so no
		// row is lit then.
		View newRowView = trackList.getChildAt(currentRow);
		if (playingRow != null) {
			// The last lit row is reset first, so at most one row shows as active.
			playingRow.findViewById(R.id.main_list_item_fg).setBackgroundResource(R.drawable.tracklist_item_inactive_fg);
		}
		// leave it untouched if it is out of sight
		if (newRowView != null) {
			newRowView.findViewById(R.id.main_list_item_fg).setBackgroundResource(R.drawable.tracklist_item_active_fg);
			playingRow = newRowView;
		}

		// scroll so the playing track becomes visible
		if (playingPosition < firstPos + 1) {
			// A track at or above the first visible row scrolls up to two rows above it, clamped
			// at 0: track 1 with row 3 first gives 0.
			int target = Math.max(0, playingPosition - 2);
			trackList.post(new ScrollUpTask(this, target));

		}

		else if (playingPosition > lastPos - 1) {
			// A track at or below the last visible row scrolls so it sits two rows below the new
			// top.
			int target = playingPosition - 2;
			trackList.post(new ScrollDownTask(this, target));
		}
	}

	private DropListener dragListener = new TrackDropListener(this);

	private RemoveListener removeListener = new TrackRemoveListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tracklist);

		prefs = getSharedPreferences(MusicShaker.PREFS_NAME, MODE_PRIVATE);
		// The editor is opened once here and kept for later preference writes.
		prefsEditor = prefs.edit();
		notifier = new Notifier(this);
		
		trackList = (TouchListView) findViewById(R.id.trackList);	

		trackAdapter = new TrackAdapter(this, this, TracklistManager.tracks);
		trackList.setDropListener(dragListener);
		trackList.setRemoveListener(removeListener);
		trackList.setAdapter(trackAdapter);
		playingPosition = PreferencesHelper.getPlayingIndex(prefs);
		
		libraryHelper = LibraryHelper.getInstance((Context) this);
		HelpScreen.show(this);

		ActionBarHelper actionBar = new ActionBarHelper(this);
		actionBar.addNavButton(R.drawable.arrow_l, new TracklistBackClickListener(this));
		actionBar.addNavButton(R.drawable.icon, new TracklistHomeClickListener(this));
		
		actionBar.addButton(R.drawable.ic_action_music_add, new AddMusicClickListener(this));
		actionBar.addSeparator();

		actionBar.addButton(R.drawable.ic_shuffle, new ShuffleClickListener(this));
		actionBar.addSeparator();

		actionBar.addButton(R.drawable.ic_save, new SaveClickListener(this));
		actionBar.addSeparator();
		
		actionBar.addButton(R.drawable.ic_action_delete, new ClearTracklistClickListener(this));
		
		trackList.setOnItemClickListener(new TrackClickListener(this));
		trackList.setOnItemLongClickListener(new TrackLongClickListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tracklist_menu, menu);
		return true;
	}
		
	@Override
	protected void onDestroy() {
		// The tracklist is saved on every destroy, including one caused by a configuration change.
		TracklistManager.getInstance((Context) this).save();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean stopPropagation = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.addMusicMenuItem:
			openAddMusic();
			break;
		case R.id.reshufflePlaylistMenuItem:
			reshuffle();
			break;
		case R.id.saveMenuItem:
			savePlaylist();
			break;

		case R.id.deleteMenuItem:
			TracklistManager.getInstance((Context) this).clearTracklist(this);
			break;
		default:
			// Items not handled here go to the base class, whose return value is passed on.
			stopPropagation = super.onOptionsItemSelected(item);
		}
		return stopPropagation;
	}

	@Override
	protected void onPause() {
		// Only a pause that ends the activity saves the tracklist; onDestroy covers the other
		// cases.
		if (isFinishing()) {
			TracklistManager.getInstance((Context) this).save();
		}

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, and that exception is ignored here.
			unregisterReceiver(trackReceiver);
		} catch (Exception e) {
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("track finished");
		filter.addAction("playing track");
		filter.addAction("songlist changed");
		filter.addAction(MyIntentAction.IS_PLAYLIST_CLEARED);
		// Paired with the unregister in onPause(), so broadcasts arrive only while the screen is
		// in front.
		registerReceiver(trackReceiver, filter);
		// The playing position is refreshed from the preferences before the highlight uses it.
		playingPosition = PreferencesHelper.getPlayingIndex(prefs);
		highlightPlayingTrack();
	}
}
