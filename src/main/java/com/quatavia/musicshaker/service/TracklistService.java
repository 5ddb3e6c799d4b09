/*
 * Keeps the ordered tracklist in a TracklistAdapter and decides which track the bound
 * MusicPlayerService plays next or previous, following the random and repeat preferences. A
 * permanent broadcast receiver handles skip, stop, save, completion and start-of-playback actions,
 * and onStartCommand passes start intents through the same receiver. currentPos, the index of the
 * playing track, is shared by the methods that insert, remove, move or replace rows, and most of
 * them adjust it. A static history of played tracks drives random picks and the random "previous"
 * walk. Tracklists are restored from and saved to MediaStore playlists, and AsyncTasks build or
 * sort lists behind a progress dialog.
 */
package com.quatavia.musicshaker.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Toast;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.SettingsConstants;
import com.quatavia.musicshaker.adapter.TracklistAdapter;
import com.quatavia.musicshaker.dialog.ConfirmationAlert;
import com.quatavia.musicshaker.dialog.ProgressDialogFragment;
import com.quatavia.musicshaker.fragment.LibraryFragment;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.vo.TrackSorting;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Works both as a sticky started service and as a bound one. Clients get this instance through
 * LocalBinder, and the service binds to MusicPlayerService with itself as the ServiceConnection.
 */
public class TracklistService extends Service implements
		ServiceConnection {

	private MediastoreHelper mediastoreHelper;
	/**
	 * This is the application object, cast in onCreate; it supplies the notification that keeps
	 * the service in the foreground.
	 */
	private SensorMusicPlayer smp;
	/**
	 * Null until onServiceConnected runs, so code that reads the player state checks it first.
	 */
	private MusicPlayerService mpService;
	private TracklistAdapter tracklistAdapter;
	/**
	 * Index of the playing track in the adapter, or -1 when unknown. Inserts, removals and moves
	 * before it shift it, so it keeps pointing at the same track.
	 */
	private int currentPos = -1;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * saveCurrentTracklist writes only in the ready state. The add and sort tasks set preparing
	 * while they work.
	 */
	private State mState = State.preparing;
	/**
	 * Counts tracks queued by addToTrackListAndPlayAfterCurrent. While it is above zero, random
	 * mode is bypassed and each skip steps to currentPos + 1 and uses up one count. Example: two
	 * queued tracks give two sequential skips before random picks resume.
	 */
	private int cancelRdmToPlayNext = 0;
	/**
	 * A track is written to the history only 3000 ms after it is started. Pending updates from
	 * "previous" can be cancelled; this list and the mandatory one track the pending runnables.
	 */
	private List<Runnable> cancelableRunnables = new ArrayList<Runnable>();
	/**
	 * Pending history updates from "next". executeAllMandatoryRunnables runs them at once instead
	 * of dropping them.
	 */
	private List<Runnable> mandatoryRunnables = new ArrayList<Runnable>();
	private Handler handlerForCancelableRunnables = new Handler();
	private Handler handlerForMandatoryRunnables = new Handler();
	public static final String DO_PLAYBACK_PREVIOUS = "do_previous_track";
	public static final String DO_PLAYBACK_NEXT = "DO_PLAYBACK_NEXT";
	public static final String DO_SAVE_TRACKLIST = "do_save_tracklist";
	public static final String NEXT_CAN_BE_UNPAUSE_KEY = "NEXT_CAN_BE_UNPAUSE_KEY";
	/**
	 * Static, so it outlives a single service instance, though onCreate clears it. Oldest entries
	 * come first, there are no duplicates, and it holds at most RANDOM_HISTORY_SIZE entries.
	 */
	private static final ArrayList<Track> playedTrackHistory = new ArrayList<Track>();
	/**
	 * These values are stored in preferences as the repeat mode and are read back by
	 * getRepeatPlayMode.
	 */
	public static final int REPEAT_NOTHING = 0;
	public static final int REPEAT_TRACKLIST = 1;
	public static final int REPEAT_TRACK = 2;
	/** Runs a task's work on the calling thread: the tracklist and currentPos belong to the main thread. */
	private static final Executor ON_CALLING_THREAD = new Executor() {
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	};

	/**
	 * Registered with the internal broadcast permission in onCreate, and also called directly from
	 * onStartCommand, so the same actions work from startService intents.
	 */
	private final BroadcastReceiver permanentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("received " + action);

			if (DO_PLAYBACK_PREVIOUS.equals(action)) {
				playPreviousTrack();
			} else if (DO_PLAYBACK_NEXT.equals(action)) {
				boolean canBeUnpause = intent.getBooleanExtra(
						NEXT_CAN_BE_UNPAUSE_KEY, false);
				// A "next" request that may unpause only resumes playback when the user paused it;
				// in every other state, or before the player is bound, it skips to the next track.
				if (canBeUnpause && mpService != null
						&& mpService.getFullState().playerState == (MusicPlayerService.PlayerState.PausedByUser)) {
					MusicPlayerService.postPauseUnpause(TracklistService.this);
				} else {
					playNextTrack();
				}

			} else if (MusicPlayerService.DO_PLAYBACK_STOP.equals(action)
					|| DO_SAVE_TRACKLIST.equals(action)) {
				saveCurrentTracklist();
			}
			else if (MusicPlayerService.IS_TRACK_PLAYBACK_COMPLETE
					.equals(action)) {

				// When a track ends, both no-repeat and tracklist-repeat advance, and
				// getNextTrackToPlay decides whether to wrap to the start. Repeat-track replays
				// the last played track instead.
				switch (getRepeatPlayMode(TracklistService.this)) {
				case REPEAT_NOTHING:
				case REPEAT_TRACKLIST:
					TracklistService.this.playNextTrack();
					break;

				case REPEAT_TRACK:
					MusicPlayerService.postPlayTrack(TracklistService.this,
							MusicPlayerService.getLastPlayedTrack(TracklistService.this));
					break;

				}
			}
			else if (MusicPlayerService.IS_START_PLAYING_TRACK.equals(action)) {
				Log.d("a new track started playing");
				Track track = intent
						.getParcelableExtra(MusicPlayerService.EXTRA_TRACK);
		
				// The reported track is looked up in the tracklist, and its duplicates are removed,
				// on the main thread that owns the tracklist.
				new updateCurrentPosTask().executeOnExecutor(ON_CALLING_THREAD, TracklistService.this,
						track, currentPos);
				
				// keep the service in foreground with the current
				// notification
				startForeground(5656,
						TracklistService.this.smp
								.getCurrentNotification());
			}
		}
	};

	// service life-cycle methods //

	@Override
	public void onDestroy() {
		// Undoes the binding and the receiver registration made in onCreate.
		super.onDestroy();
		unbindService(this);
		unregisterReceiver(permanentReceiver);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The application class must be SensorMusicPlayer for this cast to succeed.
		smp = (SensorMusicPlayer) getApplicationContext();

		// bind to MusicPlayerService
		Intent intent = new Intent(this, MusicPlayerService.class);
		// Binding is asynchronous, so mpService is still null while the tracklist is restored
		// below.
		this.bindService(intent, this, Context.BIND_AUTO_CREATE);

		// get a media store helper
		mediastoreHelper = MediastoreHelper.getInstance(this);

		// empty track history
		playedTrackHistory.clear();

		// load last saved playlist
		this.restoreTrackListListFromPlaylist(PrefsHelper
				.getTracklistPlaylistId(this));
		// the restored tracklist can be saved
		mState = State.ready;

		// Checked after the restore, so it reflects what the saved playlist contained.
		if (this.getCount() == 0) {
			// indicate that user folder doesn't contain any song
			Intent intent2 = new Intent(MyIntentAction.IS_NO_SONG_IN_PLAYLIST);
			this.sendBroadcast(intent2);
		}

		// actions to respond to //
		IntentFilter filter = new IntentFilter();
		filter.addAction(DO_PLAYBACK_PREVIOUS);
		filter.addAction(DO_PLAYBACK_NEXT);
		filter.addAction(MusicPlayerService.DO_PLAYBACK_STOP);
		filter.addAction(MusicPlayerService.IS_TRACK_PLAYBACK_COMPLETE);
		filter.addAction(MusicPlayerService.IS_START_PLAYING_TRACK);
		// DO_SAVE_TRACKLIST is not in this filter, so it is handled only when it arrives as a
		// start intent through onStartCommand.
		registerReceiver(permanentReceiver, filter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);
	}

	/************** public methods for client usage ***********/

	// interface to define a listener for completed track sorting
	public interface TrackSortingListener {
		/**
		 * Called on the main thread once the sorted list has replaced the adapter's contents.
		 */
		public void onFinishSorting();
	}

	/**
	 * Appends the cursor's tracks after the last row by passing the adapter count as the insert
	 * position.
	 */
	public void addToTrackList(Cursor c, boolean justAdd,
			LibraryFragment.OnTrackOperationListener onTrackOperationListener) {
		addToTrackListAt(c, tracklistAdapter.getCount(),
				onTrackOperationListener);
	}

	/**
	 * Chooses the next track and, in sequential mode, advances currentPos as a side effect.
	 * Example: with 5 tracks and currentPos 4, currentPos becomes 5 and getTrackAt returns null,
	 * so only repeat-tracklist wraps to track 0. currentPos stays at 5 here; the start-of-playback
	 * handler recomputes it from the reported track.
	 */
	Track getNextTrackToPlay() {
		Log.d("");
		Track nextTrack;
		// Random picks are skipped while queued play-next tracks remain.
		if (PrefsHelper.isRdmPlayMode(this) && cancelRdmToPlayNext <= 0) {

			nextTrack = getRandomTrack();
		} else {
			currentPos++;
			nextTrack = getTrackAt(currentPos);
			// Decremented only on a sequential step, so each queued track uses exactly one count.
			if (cancelRdmToPlayNext > 0)
				cancelRdmToPlayNext--;
			if (nextTrack == null) {
				switch (getRepeatPlayMode(this)) {
				case REPEAT_TRACKLIST:
					nextTrack = getTrackAt(0);
					break;
				default:
					nextTrack = null;
				}

			}
		}
		if (nextTrack == null)

		{
			// The toast appears whenever no track is found, in random or sequential mode, and the
			// caller then posts nothing.
			Toast.makeText(this, R.string.end_of_tracklist, Toast.LENGTH_SHORT)
					.show();

			nextTrack = null;
		}
		return nextTrack;
	}

	Track getPreviousTrackToPlay() {
		Log.d("");
		Track prevTrack;

		// When a track has been playing for more than 3000 ms, "previous" restarts it instead of
		// stepping back.
		if (mpService != null
				&& mpService.getFullState().playerState == MusicPlayerService.PlayerState.Playing
				&& mpService.getFullState().playingPosition > 3000) {
			prevTrack = getTrackAt(currentPos);
		} else {
			// In random mode, "previous" pops the latest history entry, so repeated presses walk
			// back through the history and use it up. The playing track itself, when it is the
			// latest entry, is popped too and skipped.
			if (PrefsHelper.isRdmPlayMode(this)) {
				prevTrack = getPrevTrackPlayed();
				if (prevTrack == null)
					prevTrack = getRandomTrack();
				else if (prevTrack == MusicPlayerService.getLastPlayedTrack(this))
					prevTrack = getPrevTrackPlayed();
			} else {
				// Sequential mode leaves currentPos as it is. Below index 0, getTrackAt gives
				// null, which leads to the toast.
				prevTrack = getTrackAt(currentPos - 1);
			}

			if (prevTrack == null)
				Toast.makeText(this, "no previous track", Toast.LENGTH_SHORT)
						.show();

		}

		return prevTrack;

	}

	/**
	 * Sorts in place and returns the same list. A null or empty list, or a null sorting, comes
	 * back unchanged.
	 */
	private ArrayList<Track> sort(ArrayList<Track> playlist,
			TrackSorting sorting) {
		if (playlist != null && playlist.size() > 0 && sorting != null) {
			// the shuffle ordering has no comparator
			if (sorting.getComparator() == null)
				return refreshPlaylistAndShuffle(playlist);
			Collections.sort(playlist, sorting.getComparator());
		}
		return playlist;
	}

	public void sortTracklist(ArrayList<Track> playlist, TrackSorting sorting,
			TrackSortingListener listener) {
		// A clone is sorted, so the adapter's own list is untouched until SortTracklistTask
		// replaces its contents.
		ArrayList<Track> tracksToSort = (ArrayList<Track>) playlist.clone();
		new SortTracklistTask(this).execute(tracksToSort, sorting, listener);
		// Stores the chosen sorting's index as the spinner position. addToTrackListAt reads it
		// back so that new tracks are sorted the same way.
		PrefsHelper.setOrderingSpinnerPos(
				PrefsHelper.getAPrefEditor(TracklistService.this), sorting.index)
				.apply();
	}

	public void addToTrackListAt(Cursor c, int position,
			LibraryFragment.OnTrackOperationListener onTrackOperationListener) {
		// The cursor's tracks are sorted by the stored ordering before they are inserted at the
		// position.
		new AddToTracklistTask(this).execute(c, position,
				TrackSorting.trackSortingList[PrefsHelper
						.getOrderingSpinnerPos(this)], onTrackOperationListener);

	}

	private void addToTrackListEnd(Track currentTrack) {
		addToTrackListAt(currentTrack, tracklistAdapter.getCount());
	}

	public void addToTrackList(Track track) {
		addToTrackListEnd(track);
	}

	/**
	 * Inserts the track right after the playing one and makes the next skip sequential, so it
	 * plays next even in random mode. A track already in the list is moved there instead.
	 */
	public void addToTrackListAndPlayAfterCurrent(Track selectedTrack) {
		addToTrackListAt(selectedTrack, currentPos + 1);
		cancelRdmToPlayNext++;
	}

	public void addToTrackListAt(Track c, int position) {
		// Positions past the end, and -1, mean the end. Example: with 10 rows, position 12 becomes
		// 10.
		if (position > tracklistAdapter.getCount() || position == -1)
			position = tracklistAdapter.getCount();

		// if track already exist in the tracklist, move it to target position
		int existingPos = tracklistAdapter.firstIndexOf(c);
		if (existingPos >= 0) {
			moveTrackTo(existingPos, position);
		} else {
			tracklistAdapter.insert(c, position);
			// the playing track moves down with the rows after the insert
			if (position <= currentPos)
				currentPos++;
		}
	}

	/**
	 * Empties the history, the stored last played track and the adapter, then resets currentPos to
	 * -1. The two broadcasts are optional, so clearAndAdd can stop playback without sending the
	 * cleared notice.
	 */
	public void clearAll(boolean isStopPlayback, boolean sendNotification) {
		Log.d("clear tracklist");
		this.playedTrackHistory.clear();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				TracklistService.this).edit();
		MusicPlayerService.resetLastPlayedTrack(this);
		editor.apply();
		tracklistAdapter.clear();
		currentPos = -1;
		if (sendNotification)
			TracklistService.this.sendBroadcast(new Intent(MyIntentAction.IS_PLAYLIST_CLEARED));
		if (isStopPlayback)
			TracklistService.this.sendBroadcast(new Intent(
					MusicPlayerService.DO_PLAYBACK_STOP));
	}

	/**
	 * Replaces the tracklist with the cursor's tracks. A null cursor leaves everything as it was.
	 */
	void clearAndAdd(Cursor c,
			LibraryFragment.OnTrackOperationListener onTrackOperationListener) {
		if (c != null) {

			boolean isRandom = false;
			clearAll(true, false);

			// send stop playing
			TracklistService.this.sendBroadcast(new Intent(
					MusicPlayerService.DO_PLAYBACK_STOP));

			if (PrefsHelper.isRdmPlayMode(this)) {
				isRandom = true;
			}

			addToTrackList(c, isRandom, onTrackOperationListener);
		}
	}

	/**
	 * Records which MediaStore playlist the tracklist now mirrors. A locked playlist stores -1, so
	 * later saves go to the app's own playlist name instead.
	 */
	public void clearAndAdd(Cursor c, int id,
			LibraryFragment.OnTrackOperationListener onTrackOperationListener) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		if (!PrefsHelper.isPlaylistLocked(this, id)) {

			PrefsHelper.setTracklistPlaylistId(editor, id);
		} else {
			PrefsHelper.setTracklistPlaylistId(editor, -1);
		}
		editor.apply();
		clearAndAdd(c, onTrackOperationListener);
	}

	/**
	 * The dialog needs an Activity window, and a failure to show it is only logged. Answering yes
	 * clears the list, stops playback and opens the artist library.
	 */
	public void clearPlaylistWithConfirmation(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(R.string.clear_tracklist)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								TracklistService.this.clearAll(true, true);
								MyIntents
										.displayLibraryArtist(
												TracklistService.this, null);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the playlist row with this id from the external volume's playlist table.
	 */
	public void deletePlaylist(int id) {
		ContentResolver cr = getContentResolver();
		Uri uri = MediaStore.Audio.Playlists
				.getContentUri("external");
		String where = MediaStore.Audio.Playlists._ID + "==" + id;

		cr.delete(uri, where, null);

	}

	public int getCount() {
		return tracklistAdapter.getCount();
	}

	/**
	 * A negative stored id gives the app's own playlist name from resources; any other id gives
	 * that playlist's MediaStore name.
	 */
	String getCurrentPlaylistName() {
		int id = PrefsHelper.getTracklistPlaylistId(this);
		String res = id < 0 ? getSMPPlaylistName(this) : mediastoreHelper
				.nameForPlaylistId(id);
		return res;
	}

	public static String getSMPPlaylistName(Context ctxt) {
		return ctxt.getResources().getText(R.string.current_playlist_name)
				.toString();
	}

	/**
	 * Returns null for any index the adapter rejects, such as -1 or an index past the end; callers
	 * read null as "no track".
	 */
	public Track getTrackAt(int pos) {

		Track res = null;

		try {
			res = tracklistAdapter.getItem(pos);
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * Moves one row and keeps currentPos on the same track.
	 */
	public void moveTrackTo(int currentPosition, int newPosition) {
		if (currentPosition == newPosition)
			return;

		// Example: with currentPos 3, moving row 1 to 5 lowers currentPos to 2 and the target to 4
		// before the removal, because removing row 1 shifts every later row up by one.
		if (currentPosition < currentPos && newPosition > currentPos) {
			currentPos--;
			newPosition--;
		} else if (currentPosition > currentPos && newPosition <= currentPos) {
			// a track moved from after the playing one to before it pushes it one row down
			currentPos++;
		} else if (currentPosition == currentPos) {
			// the playing track itself moves, to the end when newPosition is past it
			currentPos = Math.min(newPosition, tracklistAdapter.getCount() - 1);
		}

		Track toMove;
		try {
			toMove = tracklistAdapter.removeAt(currentPosition);
		} catch (Exception e) {
			return;
		}
		// If the target lies past the shortened list, the track is appended at the end instead.
		try {
			tracklistAdapter.insert(toMove, newPosition);
		} catch (Exception e) {
			tracklistAdapter.add(toMove);
		}

	}

	/**
	 * Shuffles in place with Collections.shuffle. This serves the ordering that has no comparator.
	 */
	ArrayList<Track> refreshPlaylistAndShuffle(ArrayList<Track> playlist) {
		if (playlist.isEmpty())
			return playlist;

		Collections.shuffle(playlist);
		return playlist;
	}

	/**
	 * currentPos drops by one when an earlier row is removed. A failed removal is logged and
	 * returns null.
	 */
	public Track removeTrackAt(int position) {
		Track res = null;
		if (position < currentPos)
			currentPos--;
		try {
			res = tracklistAdapter.removeAt(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;

	}

	/**
	 * Asks for confirmation. On yes, it removes the row, deletes the file and its MediaStore
	 * entry, and stops playback first when isCurrent is set.
	 */
	public void removeTrackFromSD(final int selectedPosition,
			FragmentManager fm, final boolean isCurrent) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				int oldPlaylistCursorPos = currentPos;

				// removeTrackAt lowers the playing index when a track before it is deleted
				if (selectedPosition < oldPlaylistCursorPos) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(TracklistService.this)
							.edit();
					editor.apply();

				}

				if (isCurrent)
					TracklistService.this.sendBroadcast(new Intent(
							MusicPlayerService.DO_PLAYBACK_STOP));

				Track trackToDelete = removeTrackAt(selectedPosition);
				// The path of the removed track names both the file and the MediaStore row to
				// delete.
				File file = new File(trackToDelete.path);
				file.delete();
				TracklistService.this.getContentResolver().delete(
						MediaStore.Audio.Media
								.getContentUriForPath(trackToDelete.path),
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { trackToDelete.path });
			}
		};

		ConfirmationAlert confirmDelete = ConfirmationAlert.newInstance(
				R.string.title_warning, R.string.file_delete_warning_msg,
				R.string.yes, R.string.no, null, runnable);
		confirmDelete.show(fm, "tag");
	}

	/**
	 * Finds the MediaStore id of the app's own playlist by its name; callers treat -1 as "not
	 * found".
	 */
	private int getSMPPlaylistId() {

		String name = getSMPPlaylistName(this);
		int res = mediastoreHelper.idForPlayList(name);
		return res;
	}

	/* restore the tracklist from a saved playlist */
	private String restoreTrackListListFromPlaylist(int id) {

		// An id of -1 falls back to the app's own playlist, found by name, and restores it by
		// recursion. If that lookup also gives -1, the empty-list branch below runs.
		if (id == -1) {
			int res = getSMPPlaylistId();
			if (res != -1) {
				restoreTrackListListFromPlaylist(res);
				return getSMPPlaylistName(this);
			}
		}

		if (id >= 0) {
			Cursor c = mediastoreHelper.getTracksFromPlaylist(id);

			// The adapter is created here, so the restore must run before any method that reads
			// tracklistAdapter.
			tracklistAdapter = new TracklistAdapter(this, 0,
					mediastoreHelper.getTrackListFromCursor(c), this);
			Track realLastPlayedTrack = null;
			// Right after bindService in onCreate, mpService is still null, so the saved
			// preference supplies the last played track.
			if (mpService != null) {
				realLastPlayedTrack = MusicPlayerService
						.getLastPlayedTrack(this);
			}
			if (realLastPlayedTrack == null)
				realLastPlayedTrack = PrefsHelper.getLastPlayedTrack(this);
			if (realLastPlayedTrack != null) {
				// doInBackground runs at once on this thread, so currentPos is set before this
				// method returns. Re-enabling notifications comes later from the main looper.
				new updateCurrentPosTask().executeOnExecutor(ON_CALLING_THREAD, this, realLastPlayedTrack,
						currentPos);

			}
		} else {
			tracklistAdapter = new TracklistAdapter(this, 0,
					new ArrayList<Track>(), this);
		}

		return mediastoreHelper.nameForPlaylistId(id);

	}

	private int restoreTrackListListFromPlaylist(String name) {
		int id = mediastoreHelper.idForPlayList(name);
		restoreTrackListListFromPlaylist(id);

		return id;
	}

	/**
	 * Writes the adapter's rows, in order, into the named MediaStore playlist, either creating it
	 * or emptying the existing one first. Returns the playlist id, or 0 when the insert or the
	 * bulk insert fails.
	 */
	public int saveTracklistToPlaylist(String name) {
		Log.d("savind Tracklist as " + name);
		int res = 0;
		Uri uri;
		ContentResolver resolver = getContentResolver();
		ContentValues values;

		// udpate savingAs playlist if it already exists, or create it and
		// save tracklist
		int id = mediastoreHelper.idForPlayList(name);
		// A negative id means no playlist has this name yet.
		if (id < 0) {
			// create new values and insert name
			values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, name);

			try {
				uri = resolver.insert(mediastoreHelper.getUriForPlaylists(),
						values);
			} catch (Exception e) {
				return res;
			}
			res = mediastoreHelper.idForPlayList(name);
		} else {
			// the playlis already exist and will be updated
			res = id;
			uri = MediaStore.Audio.Playlists.Members.getContentUri(
					mediastoreHelper.getVolumeForPlaylist(), id);

			// delete tracklist id playlist and youll create its new content
			resolver.delete(uri, null, null);

		}

		if (uri == null) {
			return 0;
		} else {

			int count = tracklistAdapter.getCount();
			// Counting skipped rows keeps the play order contiguous. Example: if row 2 of 4 holds
			// no track, rows 0, 1 and 3 get play orders 0, 1 and 2.
			int skippedTrack = 0;
			if (count > 0) {
				// add all track to playlist
				values = null;
				ContentValues[] cv = new ContentValues[count];

				for (int i = 0; i < count; i++) {
					Track track = tracklistAdapter.getItem(i);
					if (track != null && ((Integer)track.trackId) != null) {
						cv[i] = new ContentValues();
						cv[i].put(
								MediaStore.Audio.Playlists.Members.PLAY_ORDER,
								i - skippedTrack);
						cv[i].put(
								MediaStore.Audio.Playlists.Members.AUDIO_ID,
								track.trackId);
					} else {
						skippedTrack++;
					}
				}

				if (uri != null && cv != null && cv.length != 0) {
					try {
						resolver.bulkInsert(uri, cv);

					} catch (Exception e) {
						return 0;
					}

				} else {
					return 0;
				}
			}
		}
		return res;
	}

	/**
	 * The playlist name is read on the calling thread, and the MediaStore writes then run on a new
	 * thread.
	 */
	public void saveCurrentTracklist() {
		if (mState == State.ready) {
			Log.d("save current tracklist");
			final String savingAs = getCurrentPlaylistName();

			new Thread(new Runnable() {

				@Override
				public void run() {

					saveTracklistToPlaylist(savingAs);

				}
			}).start();
		}
	}

	/**
	 * When currentPos is unknown, it is looked up from the last played track. indexOf gives -1
	 * again if that track is not in the list.
	 */
	public int getCurrentPos() {

		if (currentPos == -1) {
			currentPos = tracklistAdapter.getAllItems().indexOf(
					MusicPlayerService.getLastPlayedTrack(this));
		}

		return currentPos;
	}

	void playNextTrack() {
		final Track nextTrack = getNextTrackToPlay();
		if (nextTrack != null) {

			MusicPlayerService.postPlayTrack(this, nextTrack);

			// Pending updates from earlier skips run now instead of being dropped, so each track
			// started by "next" reaches the history in start order.
			executeAllMandatoryRunnables();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					addToTrackPlayHistory(nextTrack);
					// Each runnable removes itself after it runs, so the list holds only updates
					// that are still waiting.
					mandatoryRunnables.remove(mandatoryRunnables.indexOf(this));
				}
			};
			mandatoryRunnables.add(r);
			handlerForMandatoryRunnables.postDelayed(r, 3000L);

		}
	}

	/**
	 * Cancels the delayed posts and runs the same runnables immediately.
	 */
	private void executeAllMandatoryRunnables() {
		handlerForMandatoryRunnables.removeCallbacksAndMessages(null);
		// each runnable removes itself from the list, so a copy is walked
		for (Runnable r : new ArrayList<Runnable>(mandatoryRunnables)) {
			r.run();
		}
		mandatoryRunnables.clear();
	}

	void playPreviousTrack() {

		// Pending "next" updates are flushed before the history is read, so getPrevTrackPlayed
		// sees the tracks started by "next".
		executeAllMandatoryRunnables();

		final Track prevTrack = getPreviousTrackToPlay();
		if (prevTrack != null) {
			MusicPlayerService.postPlayTrack(this, prevTrack);

			// A previous step that has not reached its 3000 ms mark is dropped. This way, stepping
			// back repeatedly does not push the tracks just popped back onto the history.
			handlerForCancelableRunnables.removeCallbacksAndMessages(null);
			cancelableRunnables.clear();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					addToTrackPlayHistory(prevTrack);
					cancelableRunnables
							.remove(cancelableRunnables.indexOf(this));
				}
			};
			cancelableRunnables.add(r);
			handlerForCancelableRunnables.postDelayed(r, 3000L);

		}

	}

	/**
	 * Draws a random index, then walks forward, wrapping at the end, to the first track not in the
	 * history. Example: with tracks A, B, C, D, a history of A and B and a draw of index 1, the
	 * walk stops at index 2 and returns C.
	 */
	Track getRandomTrack() {
		Track res = null;
		int maxindex = getCount() - 1;

		if (maxindex >= 0) {
			// Once the history holds at least as many entries as there are rows, it is cleared.
			// Without tracklist repeat, null is then returned, which ends random play.
			if (playedTrackHistory.size() > maxindex) {
				playedTrackHistory.clear();
				if (getRepeatPlayMode(this) != REPEAT_TRACKLIST)
					return res;
			}

			int index = 0;
			// Math.random lies in [0, 1), so the index ranges from 0 to maxindex.
			index = (int) Math.floor(Math.random() * (maxindex + 1));
			int count = 0;
			if (playedTrackHistory != null)
				while (playedTrackHistory.contains(getTrackAt(index))) {
					index++;
					if (index > maxindex) {
						index = 0;
						count++;
						// On the second wrap without finding a free track, the history is cleared,
						// so the next contains check ends the walk.
						if (count > 1) {
							playedTrackHistory.clear();
						}
					}
				}

			res = getTrackAt(index);
		}
		return res;
	}

	/**
	 * Moves an existing entry to the newest end rather than adding a duplicate, then drops the
	 * oldest entry once the size passes RANDOM_HISTORY_SIZE.
	 */
	private void addToTrackPlayHistory(Track track) {
		if (track != null) {
			this.playedTrackHistory.remove(track);
			playedTrackHistory.add(track);
			if (playedTrackHistory.size() > SettingsConstants.RANDOM_HISTORY_SIZE)
				playedTrackHistory.remove(0);

		}
	}

	/**
	 * Pops and returns the newest history entry, or null when the history is empty.
	 */
	private Track getPrevTrackPlayed() {
		Track res = null;

		int cpt = playedTrackHistory.size();
		if (cpt > 0)
			res = playedTrackHistory.remove(playedTrackHistory.size() - 1);

		return res;
	}

	public void setCurrentPos(int pos) {
		this.currentPos = pos;

	}

	public static int getRepeatPlayMode(Context ctxt) {
		return PrefsHelper.getRptPlayMode(ctxt);
	}

	/**
	 * Stores one of the REPEAT_ constants through a PrefsHelper editor; apply writes it
	 * asynchronously.
	 */
	public static void setRepeatPlayMode(Context ctxt, int type) {
		SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(ctxt);
		PrefsHelper.setRptPlayMode(editor, type);
		editor.apply();
	}

	/**
	 * Start intents are handled exactly like broadcasts. START_STICKY asks the system to restart
	 * the service after it is killed, with a null intent, which the check below skips.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TracklistService onStart");
		if (intent != null)
			permanentReceiver.onReceive(this, intent);

		return START_STICKY;
	}

	// service connection methods //
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d("TracklistService bound to MusicPlayerService");
		// The cast requires MusicPlayerService to return its LocalBinder, which only works inside
		// the same process.
		MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
		mpService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	/**************** local binder ****************/
	public class LocalBinder extends Binder {
		/**
		 * Returns the running instance itself, so bound clients call its methods directly with no
		 * IPC.
		 */
		public TracklistService getService() {
			// Return this instance of TracklistService so clients can call
			// public methods
			return TracklistService.this;
		}
	}

	// enum for service state
	private enum State {
		preparing, ready, saving
	};

	/************** Getter & setters ***************/
	public TracklistAdapter getTracklistAdapter() {
		return tracklistAdapter;
	}

	/************** AsyncTasks ********************/

	// finds the given track in the tracklist, removes its duplicates and
	// sets it as current position
	private class updateCurrentPosTask extends
			AsyncTask<Object, Void, Void> {

		/**
		 * Every caller here runs this through ON_CALLING_THREAD, so the adapter is changed on the
		 * calling thread. The loop removes one copy per pass until the track's first and last
		 * index coincide. A copy at an index other than estimatedPos is removed by index, while
		 * one at estimatedPos goes through remove(track).
		 */
		@Override
		protected Void doInBackground(Object... params) {
			final Context context = (Context) params[0];
			Track track = (Track) params[1];
			// estimatedPos is the caller's currentPos, or -1 from SortTracklistTask.
			int estimatedPos = (Integer) params[2];

			if (tracklistAdapter.getCount() == 0)
				Log.e("cannot update tracklist current pos if it's empty !");

			if (track != null) {
				Log.d("set current track as " + track.path);
				currentPos = tracklistAdapter.firstIndexOf(track);

				int lastIndexOfTrack = tracklistAdapter.lastIndexOf(track);
				// Change notifications stay off while duplicates are removed; onPostExecute turns
				// them back on and sends one notifyDataSetChanged.
				tracklistAdapter.setChangeNotificationsEnabled(false);

				while (lastIndexOfTrack != currentPos) {
					if (lastIndexOfTrack == estimatedPos)
						tracklistAdapter.remove(track);
					else
						tracklistAdapter.removeAt(lastIndexOfTrack);
					currentPos = tracklistAdapter.firstIndexOf(track);
					lastIndexOfTrack = tracklistAdapter.lastIndexOf(track);

				}

				// When the track is not in the list, the stored last played track is cleared.
				if (currentPos == -1) {
					Log.e("the track has not been found in the tracklist");

					SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(context);
					MusicPlayerService.resetLastPlayedTrack(context);
					editor.apply();
				} else {
					Log.i("the track has been found at " + currentPos);
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs later from the main looper and re-enables the notifications that doInBackground
			// turned off.
			tracklistAdapter.setChangeNotificationsEnabled(true);
			tracklistAdapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}
	}

	private class AddToTracklistTask extends
			AsyncTask<Object, Integer, ArrayList<Track>> {

		Context context;
		ProgressDialogFragment pdf;
		ProgressDialog pd;
		int position = 0;
		LibraryFragment.OnTrackOperationListener onTrackOperationListener;

		private AddToTracklistTask(Context ctxt) {
			context = ctxt;
		}

		/**
		 * Shows a horizontal progress dialog before the cursor is read. A bad window token or an
		 * illegal fragment state only skips the dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdf = ProgressDialogFragment.getInstance(this.context);
			pd = pdf.getProgressDialog();
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdf.updateMessage(getResources().getText(R.string.adding_tracks));
			if (!pdf.isVisible()) {
				try {
					pdf.show();
				} catch (WindowManager.BadTokenException e) {
					Log.e(e.getMessage());
				} catch (IllegalStateException e) {
					Log.e(e.getMessage());
				}
			}

		}

		@Override
		protected ArrayList<Track> doInBackground(Object... params) {

			// Parameters arrive by position, as passed by addToTrackListAt: cursor, insert
			// position, sorting, listener.
			Cursor cursor = (Cursor) params[0];
			position = (Integer) params[1];
			TrackSorting sorting = ((TrackSorting) params[2]);
			onTrackOperationListener = (LibraryFragment.OnTrackOperationListener) params[3];
			ArrayList<Track> playlist = new ArrayList<Track>();
			mState = State.preparing;

			if (position > tracklistAdapter.getCount() || position == -1)
				position = tracklistAdapter.getCount();

			if (cursor != null) {
				int cpt = 0;
				pd.setMax(cursor.getCount());
				pdf.setProgress(0);
				// The cursor is read from the last row to the first, so before sorting the list
				// holds the rows in reverse cursor order.
				cursor.moveToLast();
				while (!cursor.isBeforeFirst()) {
					cpt++;
					// onProgressUpdate is called directly here rather than through
					// publishProgress, so the progress is set from the worker thread.
					onProgressUpdate(cpt);

					Track track = Track.getTrack(cursor.getString(MediastoreHelper.DATA_COL_INDEX),
							cursor.getString(MediastoreHelper.ARTIST_COL_INDEX), cursor.getString(MediastoreHelper.TITLE_COL_INDEX),
							cursor.getInt(MediastoreHelper.AUDIO_ID_COL_INDEX), cursor.getString(MediastoreHelper.ARTIST_ID_COL_INDEX),
							cursor.getInt(MediastoreHelper.ALBUM_ID_COL_INDEX), cursor.getString(MediastoreHelper.ALBUM_NAME_COL_INDEX),
							cursor.getInt(MediastoreHelper.TRACKNUM_COL_INDEX), cursor.getInt(MediastoreHelper.DATE_ADDED_COL_INDEX));

					playlist.add(track);

					cursor.moveToPrevious();

				}
			}

			// Sorting runs on the worker thread, and an ordering without a comparator shuffles
			// instead.
			return sort(playlist, sorting);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			pdf.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Track> playlist) {

			// The adapter is changed only here, on the main thread. The new rows then push the
			// playing track down by the number of rows added.
			tracklistAdapter.addAllAt(playlist, position);
			// the playing track moves down with the rows after the insert
			if (position <= currentPos)
				currentPos += playlist.size();

			if (onTrackOperationListener != null)
				onTrackOperationListener.onAllTrackAdded();

			mState = State.ready;
			if (pdf != null && pdf.isVisible()) {
				pdf.dismiss();
			}
			pdf.dismiss();

			super.onPostExecute(playlist);

		}

	}

	private class SortTracklistTask extends
			AsyncTask<Object, Integer, ArrayList<Track>> {

		TrackSortingListener listener;
		Context context;
		ProgressDialogFragment pdf;
		ProgressDialog pd;

		private SortTracklistTask(Context ctxt) {
			context = ctxt;
		}

		/**
		 * Shows an indeterminate spinner. Unlike the add task, this catches only a bad window
		 * token.
		 */
		@Override
		protected void onPreExecute() {
			pdf = ProgressDialogFragment.getInstance(this.context);
			pd = pdf.getProgressDialog();
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (!pdf.isVisible()) {
				try {
					pdf.show();
				} catch (WindowManager.BadTokenException e) {
					Log.e(e.getMessage());
				}
			}
		}

		@Override
		protected ArrayList<Track> doInBackground(Object... params) {

			// Parameters arrive in order from sortTracklist: the cloned list, the sorting, the
			// listener.
			ArrayList<Track> tracksToSort = (ArrayList<Track>) params[0];

			TrackSorting sorting = ((TrackSorting) params[1]);
			listener = (TrackSortingListener) params[2];
			// A null comparator leads to a shuffle in both branches, since sort also delegates to
			// refreshPlaylistAndShuffle; only the comparator branch marks the service as
			// preparing.
			if (sorting.getComparator() != null) {
				mState = State.preparing;
				tracksToSort = sort(tracksToSort, sorting);

			} else {
				tracksToSort = refreshPlaylistAndShuffle(tracksToSort);

			}

			return tracksToSort;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final ArrayList<Track> tracksToSort) {

			// currentPos is first set to the last played track's index in the sorted list, read
			// through the bound player service.
			currentPos = tracksToSort.indexOf(MusicPlayerService
					.getLastPlayedTrack(mpService));

			tracklistAdapter.clear();
			tracklistAdapter.addAll(tracksToSort);
			tracklistAdapter.notifyDataSetInvalidated();
			// currentPos is then recomputed from the newest history entry, which
			// getPrevTrackPlayed pops. With -1 as estimatedPos, every extra copy is removed by
			// index. An empty history gives null, which leaves the first value in place.
			new updateCurrentPosTask().executeOnExecutor(ON_CALLING_THREAD, TracklistService.this,
					getPrevTrackPlayed(), -1);
			mState = State.ready;

			if (pdf != null && pdf.isVisible()) {
				pdf.dismiss();

			}

			pdf.dismiss();
			// The listener runs once mState is ready again and the adapter holds the sorted list.
			listener.onFinishSorting();
			super.onPostExecute(tracksToSort);
		}

	}

	/****************BROADCASTS AND FILTER INSTANCIATORS*******************/

	public static FileFilter dirsAndMusic = new FileFilter() {

		// Accepts every directory, and accepts a file when its lower-cased name ends with a dot
		// followed by a supported format. Example: "Song.MP3" matches when "mp3" is in the list.
		@Override
		public boolean accept(File pathname) {
			boolean isAcceptable = true;

			if (!pathname.isDirectory()) {

				String fileName = pathname.getName();
				String[] format = LibraryFragment.getSupportedFormats();
				isAcceptable = false;

				for (int i = 0; i < format.length; i++) {
					// Locale.US makes the lower-casing independent of the device language, so
					// names such as "TITLE.MP3" still match under a Turkish locale.
					String formatLC = fileName.toLowerCase(Locale.US);
					if (formatLC.endsWith("." + format[i])) {
						return true;
					}
				}

			}
			return isAcceptable;
		}
	};

	/**
	 * Static, so the random history can be reset without a service instance.
	 */
	public static void clearPlayedTrackHistory() {
		TracklistService.playedTrackHistory.clear();
	}
}
