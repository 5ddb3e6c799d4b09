package com.quatavia.musicshaker.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatavia.musicshaker.MainActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.SettingsConstants;
import com.quatavia.musicshaker.components.TouchListView;
import com.quatavia.musicshaker.database.CursorWithAllTracks;
import com.quatavia.musicshaker.dialog.ChooseActionAlert;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.helper.Track;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.service.TracklistService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Multi-level library browser. Users can go from artist to album and tracks, or by genre, playlist or
 * folder, and add the tracks they find to the playlist.
 */
public class LibraryFragment extends MyFragment implements ActionProviderFragment {
	/* CONSTANTS */
	public static final int ARTISTS_PAGE = 10;
	/**
	 * Levels under a page take the next numbers of its tens: GENRES_PAGE 20, GENRE_SEG 21,
	 * GENRE_ARTIST_SEG 22.
	 */
	public static final int GENRES_PAGE = 20;
	public static final int PLAYLISTS_PAGE = 30;
	public static final int FILESYSTEM_PAGE = 40;
	public static final int ALL_TRACKS_PAGE = 50;

	/**
	 * Item nature of the category rows, and the stored segment whose data is a page id, or null
	 * for the categories.
	 */
	public static final int SEG = 0; // segment level

	/* package */
	static final int ARTIST_SEG = 11;
	static final int GENRE_SEG = 21;
	static final int GENRE_ARTIST_SEG = 22; // artist inside a genre
	static final int PLAYLIST_SEG = 31;

	// navigation states for filesystem
	static final int CURR_FOLDER_PAGE = 41;

	static final int ALBUM_SEG = 12;
	/**
	 * Negative, so it never equals a page or segment id. showList() also keeps negative segments
	 * out of the back stack.
	 */
	static final int TRACK_ITEM = -2; // fake item_nature identifier

	/* package */
	static final int NO_DATA = -1;

	/** The default action of a track tap (PrefsHelper.getDefaultTrackItemClickAction). */
	private static final int TRACK_CLICK_PLAY_NEXT = 0;

	/**
	 * Told when the tracks of an item have all been added to the tracklist.
	 */
	public interface OnTrackOperationListener {
		/**
		 * Called once per batch, after all of its tracks are in the tracklist.
		 */
		void onAllTrackAdded();
	}

	/**
	 * Cleared by the screens that open the library on a page of their choice; onResume() sets it
	 * back once it has kept that page.
	 */
	public boolean goBackToTopOnResume = true;

	private SensorMusicPlayer musicPlayer;
	private MainActivity mainActivity;

	/* GUI */
	private TouchListView firstList, secondList;
	private ListView currentList;
	private ViewFlipper flipper;
	private TextView titleBar;

	/* Adapters */
	private LibraryCursorAdapter categoryAdapter;
	private LibraryCursorAdapter artistAdapter;
	private LibraryCursorAdapter itemAdapter;

	/* State data */
	/**
	 * list of states the user went through, used to navigate back
	 */
	private LinkedList<NavigationState> navigationStack;
	/**
	 * -1 while the category list is shown.
	 */
	private int currentCategory = -1;
	String currentFilter = ""; // artist_key
	private String currentAlbum = ""; // album_key
	/**
	 * -1 until a genre is opened. The "all tracks" key of a genre reads it.
	 */
	int currentGenreId = -1;
	private int currentPlaylistId = -1;

	/**
	 * showList() clears this after every call, so it only covers the single page shown by
	 * onBackPressed().
	 */
	private boolean skipHistory = false; // set while navigating back, so the shown page is not stored again

	/** Item picked up in a list, until it is dropped in the tracklist. */
	private int draggedNature;
	/**
	 * The row's DATA_KEY_ID tag, read when the tracklist reports the drop.
	 */
	private Object draggedData;

	/* INJECTABLES */
	ToastHelper notifier;
	MediastoreHelper libraryHelper;
	/**
	 * Posts to the thread that builds the fragment; the return to the library after a drop runs
	 * there.
	 */
	private final Handler handler = new Handler();

	public static String[] getSupportedFormats() {
		// FLAC is only offered from API level 12 on
		return Build.VERSION.SDK_INT < 12 ? new String[] { "mp3", "ogg", "mp4", "m4a", "wav" } : new String[] {
				"mp3", "ogg", "mp4", "m4a", "flac", "wav" };
	}

	private TracklistService getTracklistService() {
		return mainActivity.getTracklistService();
	}

	/**
	 * Shows the content of the last opened folder
	 * 
	 * @param index
	 *            list position to jump to
	 */
	private void scanDirectory(int index) {
		// Each folder visit stores the last folder in navigate(), so this reopens the most recent
		// folder.
		showFolder(new File(PrefsHelper.getLastVisitedFolder(musicPlayer)), index);
	}

	/**
	 * Lists the sub-folders and the audio files of the supported formats of a folder, folders
	 * first; the first row leads to the parent folder.
	 */
	private void showFolder(File folder, int index) {
		// listFiles() gives null for an unreadable folder. An empty array still shows the ".."
		// row.
		File[] files = folder.listFiles(TracklistService.dirsAndMusic);
		if (files == null) {
			files = new File[0];
		}
		// Folders first, then names without case. "b.mp3", folder "A" and "a.mp3" sort as A,
		// a.mp3, b.mp3.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		// CursorAdapter needs the "_id" column. Ids count from 0 in row order.
		MatrixCursor content = new MatrixCursor(new String[] { "_data", "name", "_id" });
		int id = 0;
		// A root folder has no parent and gets no ".." row.
		if (folder.getParentFile() != null) {
			// The ".." row carries the parent path, so a tap on it opens that folder like any
			// other.
			content.addRow(new Object[] { folder.getParent(), "..", id++ });
		}
		for (File file : files) {
			content.addRow(new Object[] { file.getAbsolutePath(), file.getName(), id++ });
		}
		itemAdapter = new LibraryCursorAdapter(mainActivity, content, CURR_FOLDER_PAGE);
		// a folder page can't be rebuilt from the back stack: back leads to the categories
		showList(itemAdapter, CURR_FOLDER_PAGE, folder.getPath(), folder.getName(), index);
	}

	/**
	 * Central dispatcher for clicks and back navigation. itemNature picks the page and dataId
	 * carries what that page needs: an Integer page or id, a String key or path, or a Track. index
	 * is the list position to select.
	 */
	private void navigate(int itemNature, Object dataId, int index) {
		switch (itemNature) {
		case TRACK_ITEM: {
			// A TRACK_ITEM row carries the Track built in bindView().
			Track track = (Track) dataId;
			if (PrefsHelper.getDefaultTrackItemClickAction(musicPlayer) == TRACK_CLICK_PLAY_NEXT) {
				getTracklistService().addToTrackListAndPlayAfterCurrent(track);
			} else {
				getTracklistService().addToTrackList(track);
			}
			notifier.toastAddedTrack(1);
			break;
		}

		// first navigation page
		case SEG:
			// A null dataId means the category list itself. It is shown with NO_DATA, so it never
			// goes onto the back stack.
			if (dataId == null) {
				currentCategory = -1;
				showList(categoryAdapter, NO_DATA, null, (String) getResources().getText(R.string.categories), index);
				break;
			}
			// SEG data is an Integer page id; the unboxing throws on anything else.
			currentCategory = (Integer) dataId;
			switch (currentCategory) {
			case ARTISTS_PAGE:
				// The artist cursor is built once and reused. The other pages make a new
				// itemAdapter on every visit.
				if (artistAdapter == null) {
					Cursor list = libraryHelper.getAllArtists();
					artistAdapter = new LibraryCursorAdapter(mainActivity, list, ARTIST_SEG);
				}
				// Stored as SEG with null, which navigate() turns back into the category list.
				showList(artistAdapter, SEG, null, (String) getResources().getText(R.string.all_artists), index);
				break;
			case GENRES_PAGE: {
				currentFilter = "";
				Cursor list = libraryHelper.getAllGenre();
				itemAdapter = new LibraryCursorAdapter(mainActivity, list, GENRE_SEG);
				// Back from here also returns to the category list.
				showList(itemAdapter, SEG, null, (String) getResources().getText(R.string.all_genres), index);
				break;
			}
			case PLAYLISTS_PAGE: {
				currentFilter = "";
				Cursor list = libraryHelper.getAllPlaylists();
				itemAdapter = new LibraryCursorAdapter(mainActivity, list, PLAYLIST_SEG);
				showList(itemAdapter, SEG, null, (String) getResources().getText(R.string.all_playlists), index);
				break;
			}
			case FILESYSTEM_PAGE:
				currentFilter = "";
				scanDirectory(index);
				break;
			case ALL_TRACKS_PAGE: {
				currentFilter = "";
				Cursor list = libraryHelper.getAllTracks();
				itemAdapter = new LibraryCursorAdapter(mainActivity, list, TRACK_ITEM);
				showList(itemAdapter, SEG, null, (String) getResources().getText(R.string.all_tracks), index);
				break;
			}
			default:
				break;
			}
			break;

		case ARTIST_SEG:
			currentFilter = (String) dataId;
			displayArtistAlbums(currentFilter, index, false);
			break;

		case ALBUM_SEG:
			/* dataId is an albumKey */
			// Stores ARTIST_SEG with the artist key, so going back reopens that artist's album
			// list.
			displayAlbumTracks((String) dataId, index, ARTIST_SEG);
			break;

		case GENRE_SEG: {
			currentFilter = "";
			currentGenreId = (Integer) dataId; // store this item
			Cursor list = libraryHelper.getArtistsByGenre(currentGenreId);
			// Genre artists get the same wrapper as album lists, so one adapter type serves both.
			CursorWithAllTracks albumCursor = new CursorWithAllTracks(list, mainActivity);
			itemAdapter = new LibraryCursorAdapter(mainActivity, albumCursor, GENRE_ARTIST_SEG);
			// Going back from a genre re-enters SEG with GENRES_PAGE, which reloads the genre
			// list.
			showList(itemAdapter, SEG, GENRES_PAGE, libraryHelper.getGenreName(currentGenreId), index);
			break;
		}

		case GENRE_ARTIST_SEG:
			currentFilter = (String) dataId;
			displayArtistAlbums(currentFilter, index, true);
			break;

		case PLAYLIST_SEG: {
			currentFilter = "";
			currentPlaylistId = (Integer) dataId; // store this item
			Cursor list = libraryHelper.getTracksFromPlaylist(currentPlaylistId);
			itemAdapter = new LibraryCursorAdapter(mainActivity, list, TRACK_ITEM);
			// Going back from a playlist reloads the list of playlists.
			showList(itemAdapter, SEG, PLAYLISTS_PAGE, libraryHelper.getPlaylistName(currentPlaylistId), index);
			break;
		}

		case CURR_FOLDER_PAGE: {
			currentFilter = "";

			// Either a folder or a file path.
			String path = dataId.toString();
			File file = new File(path);
			// Folders are shown and remembered as the last folder. Plain files are added as a
			// single track if the library knows them, and any other file is reported as
			// unsupported.
			if (file.isDirectory()) {
				SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(musicPlayer);
				PrefsHelper.setLastVisitedFolder(editor, path);
				// apply() writes in the background. The folder is shown without waiting for it.
				editor.apply();

				showFolder(file, index);
				break;
			}
			Track track = libraryHelper.getTrackFromFile(file);
			if (track != null) {
				getTracklistService().addToTrackList(track);
				notifier.toastAddedTrack(1);
				break;
			}
			notifier.toastCantAddTrack();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Triggered by user actions
	 * 
	 * @param view
	 *            the clicked view
	 */
	private void openItem(View view) {
		// Both tags come from LibraryCursorAdapter.bindView().
		int itemNature = (Integer) view.getTag(R.string.ITEM_NATURE_KEY);
		Object data = view.getTag(R.string.DATA_KEY_ID);

		// The index is always 0 for forward moves. Only back navigation restores a saved position.
		setForwardAnimation();
		int index = 0;

		navigate(itemNature, data, index);
	}

	/**
	 * Pushes the given segment to the back stack in order to retrieve what was here right before.<br>
	 * Negative segments are not pushed to the stack
	 * 
	 * @param adapter
	 * @param segment
	 * @param dataId
	 * @param titleText
	 * @param jumpToIndex
	 */
	final void showList(ListAdapter adapter, int segment, Object dataId, String titleText, int jumpToIndex) {
		// The state is saved before the list is swapped, because its first visible position still
		// belongs to the page being left.
		if (segment >= 0 && !skipHistory) {
			// store the state changes before being modified
			int firstPos = currentList.getFirstVisiblePosition();
			NavigationState ams = new NavigationState(segment, dataId, firstPos);
			Log.d("", "add ams: " + ams.toString());
			navigationStack.add(ams);
		}

		titleBar.setText(titleText);

		// change the view to the other ListView
		ListView newFocusedList = (currentList == firstList) ? secondList : firstList;
		newFocusedList.setAdapter(adapter);
		currentList = newFocusedList;
		// Placed after the adapter is set, so the position applies to the new content.
		currentList.setSelection(jumpToIndex);

		flipper.showNext();

		// Reset on every call, so the next forward move records history again.
		skipHistory = false;
	}

	/**
	 * Shows the albums of an artist, or inside a genre either the albums of an artist in that genre or all
	 * tracks of the genre
	 * 
	 * @param filter
	 *            artist key
	 * @param jumpToIndex
	 * @param isGenre
	 */
	public void displayArtistAlbums(String filter, int jumpToIndex, boolean isGenre) {
		String key;
		int newSegment;
		Object previousDataId;
		Cursor trackList;

		currentFilter = filter;
		// Inside a genre, going back returns to that genre's artists (GENRE_SEG with the genre
		// id). Outside a genre, it returns to the artist list (SEG with ARTISTS_PAGE).
		if (isGenre) {
			previousDataId = currentGenreId;

			// This key marks the "all tracks of the genre" entry. It lists the genre's tracks
			// directly, with no album level.
			if (filter.equals("xdfgg65543dfz63875h")) {
				trackList = libraryHelper.getTracksByGenre(currentGenreId);
				itemAdapter = new LibraryCursorAdapter(mainActivity, trackList, TRACK_ITEM);
				key = libraryHelper.getGenreName(currentGenreId);
				newSegment = GENRE_SEG;

			} else {
				trackList = libraryHelper.getArtistAlbums(filter);
				CursorWithAllTracks albumCursor = new CursorWithAllTracks(trackList, mainActivity);
				itemAdapter = new LibraryCursorAdapter(mainActivity, albumCursor, ALBUM_SEG);
				key = libraryHelper.getArtistName(filter);
				// Both genre branches store GENRE_SEG with the genre id.
				newSegment = GENRE_SEG;
			}
		} else {
			key = libraryHelper.getArtistName(filter);
			previousDataId = ARTISTS_PAGE;
			trackList = libraryHelper.getArtistAlbums(filter);
			CursorWithAllTracks albumCursor = new CursorWithAllTracks(trackList, mainActivity);
			itemAdapter = new LibraryCursorAdapter(mainActivity, albumCursor, ALBUM_SEG);
			newSegment = SEG;
		}

		showList(itemAdapter, newSegment, previousDataId, key, jumpToIndex);

	}

	/**
	 * Shows the tracks of an album, or all tracks of the current artist for the "all tracks" entry.
	 * 
	 * @param segment
	 *            page stored to come back to, with the current artist key; none when negative
	 */
	public void displayAlbumTracks(String albumKey, int jumpToIndex, int segment) {
		currentAlbum = albumKey;
		Cursor trackList;
		String key;
		// This key is the album-level entry for "all tracks of the artist". The tracks are
		// then filtered by the artist key in currentFilter instead of an album key.
		if (albumKey.equals("xdfgg65543dfz63875h")) {
			// get all tracks indexed by the artistKey
			key = libraryHelper.getArtistName(currentFilter);
			trackList = libraryHelper.getTracksWithSelection(MediaStore.Audio.Media.ARTIST_KEY, currentFilter);
		} else {
			trackList = libraryHelper.getTracksWithSelection(MediaStore.Audio.Media.ALBUM_KEY, albumKey);
			key = libraryHelper.getAlbumName(albumKey);
		}

		itemAdapter = new LibraryCursorAdapter(mainActivity, trackList, TRACK_ITEM);
		// The artist key is stored whatever album is shown. Back rebuilds the page from it.
		showList(itemAdapter, segment, currentFilter, key, jumpToIndex);
	}

	/**
	 * Shows a dialog with a list of commands, each option runs the action at the same position
	 */
	final void showActionDialog(CharSequence[] options, final Runnable[] actions) {
		// A mismatch is only logged and the dialog still opens. Each option runs the action at the
		// same position in the array.
		if (options.length != actions.length) {
			Log.e("", "arrays 'options' and 'actions' should have the same size !");
		}
		// Copies of the arrays go to the alert.
		ChooseActionAlert alert = ChooseActionAlert.newInstance(this,
				new ArrayList<CharSequence>(Arrays.asList(options)),
				new ArrayList<Runnable>(Arrays.asList(actions)));
		alert.show(getFragmentManager(), "tag");
	}

	@Override
	public void onActionChosen() {
	}

	/**
	 * @return the tracks of an item, null for a track or a file
	 */
	private Cursor getItemTracks(int itemNature, Object data) {
		switch (itemNature) {
		case SEG:
			// Only ALL_TRACKS_PAGE has tracks of its own; other categories give null.
			return (Integer) data == ALL_TRACKS_PAGE ? libraryHelper.getAllTracks() : null;
		case GENRE_ARTIST_SEG:
			if (data.toString().equals("xdfgg65543dfz63875h")) {
				return libraryHelper.getTracksByGenre(currentGenreId);
			}
			// other artists of a genre are handled like any artist
		case ARTIST_SEG:
			return libraryHelper.getTracksWithSelection(MediaStore.Audio.Media.ARTIST_KEY, (String) data);
		case ALBUM_SEG:
			// The "all tracks" entry of an artist uses the artist being browsed, held in
			// currentFilter.
			if (data.toString().equals("xdfgg65543dfz63875h")) {
				return libraryHelper.getTracksWithSelection(MediaStore.Audio.Media.ARTIST_KEY, currentFilter);
			}
			return libraryHelper.getTracksWithSelection(MediaStore.Audio.Media.ALBUM_KEY, (String) data);
		case GENRE_SEG:
			return libraryHelper.getTracksByGenre((Integer) data);
		case PLAYLIST_SEG:
			return libraryHelper.getTracksFromPlaylist((Integer) data);
		case CURR_FOLDER_PAGE:
			// A single file gives null; callers resolve it into a Track themselves.
			return new File((String) data).isDirectory() ? libraryHelper.getTracksFromPath((String) data) : null;
		default:
			return null;
		}
	}

	/** Toasts how many tracks have landed in the tracklist. */
	private OnTrackOperationListener countingListener(final int count) {
		// The count is read from the cursor when the action runs.
		return new OnTrackOperationListener() {
			@Override
			public void onAllTrackAdded() {
				notifier.toastAddedTrack(count);
			}
		};
	}

	private Runnable addAction(final Cursor cursor) {
		return new Runnable() {
			@Override
			public void run() {
				getTracklistService().addToTrackList(cursor, false, countingListener(cursor.getCount()));
			}
		};
	}

	private Runnable replaceAction(final Cursor cursor, final int playlistId) {
		return new Runnable() {
			@Override
			public void run() {
				// playlistId is -1 when the source is not a playlist.
				getTracklistService().clearAndAdd(cursor, playlistId, countingListener(cursor.getCount()));
			}
		};
	}

	private Runnable trackAction(final Track track, final boolean playNext) {
		return new Runnable() {
			@Override
			public void run() {
				if (playNext) {
					getTracklistService().addToTrackListAndPlayAfterCurrent(track);
				} else {
					getTracklistService().addToTrackList(track);
				}
				notifier.toastAddedTrack(1);
			}
		};
	}

	/**
	 * Shows the actions available for an item, given by its nature and data as a list row holds
	 * them (a track may also be given by its file path)
	 * 
	 * @return false if the item has no actions
	 */
	public boolean prepareContextualOptions(int itemNature, Object data) {
		Resources res = getResources();
		CharSequence[] addOptions = { res.getText(R.string.add_to_playlist),
				res.getText(R.string.clear_playlist_and_add) };
		CharSequence[] playlistOptions = { res.getText(R.string.add_to_playlist),
				res.getText(R.string.clear_playlist_and_add), res.getText(R.string.delete_playlist) };
		CharSequence[] replaceOptions = { res.getText(R.string.clear_playlist_and_add) };
		CharSequence[] trackOptions = { res.getText(R.string.play_right_after_current),
				res.getText(R.string.add_to_playlist) };
		switch (itemNature) {
		case TRACK_ITEM: {
			// A folder row passes its file path, looked up in the library.
			Track track = data instanceof Track ? (Track) data : libraryHelper.getTrackFromFile((String) data);
			if (track == null) {
				notifier.toastCantAddTrack();
				return false;
			}
			showActionDialog(trackOptions, new Runnable[] { trackAction(track, true), trackAction(track, false) });
			break;
		}
		case SEG:
			// Long clicks on the browse categories just open them. Only "all tracks" offers an
			// action: replace the playlist.
			switch ((Integer) data) {
			case ARTISTS_PAGE:
			case GENRES_PAGE:
			case PLAYLISTS_PAGE:
			case FILESYSTEM_PAGE:
				setForwardAnimation();
				navigate(itemNature, data, 0);
				return true;
			case ALL_TRACKS_PAGE:
				showActionDialog(replaceOptions, new Runnable[] { replaceAction(getItemTracks(itemNature, data), -1) });
				return true;
			default:
				// Other page ids show nothing but still count as handled.
				return true;
			}
		case PLAYLIST_SEG: {
			final Integer playlistId = (Integer) data;
			// Add and replace share this cursor; a choice runs only one of them.
			Cursor cursor = getItemTracks(itemNature, data);
			showActionDialog(playlistOptions, new Runnable[] { addAction(cursor),
					replaceAction(cursor, playlistId.intValue()),
					new Runnable() {
						@Override
						public void run() {
							getTracklistService().deletePlaylist(playlistId.intValue());
							// Reloads the playlist list so the deleted one is gone. This page is
							// pushed to the back stack like a forward move.
							navigate(SEG, PLAYLISTS_PAGE, 0);
						}
					} });
			break;
		}
		case CURR_FOLDER_PAGE: {
			File file = new File((String) data);
			if (file.isDirectory()) {
				Cursor cursor = getItemTracks(itemNature, data);
				showActionDialog(addOptions, new Runnable[] { addAction(cursor), replaceAction(cursor, -1) });
				break;
			}
			Track track = libraryHelper.getTrackFromFile(file);
			if (track == null) {
				notifier.toastCantAddTrack();
				return false;
			}
			showActionDialog(trackOptions, new Runnable[] { trackAction(track, true), trackAction(track, false) });
			break;
		}
		default: {
			// artists, albums, genres and the "all tracks" entries
			Cursor cursor = getItemTracks(itemNature, data);
			showActionDialog(addOptions, new Runnable[] { addAction(cursor), replaceAction(cursor, -1) });
			break;
		}
		}
		return true;
	}

	final void resetToCategories() {
		// Clears the whole back stack, so a back press from the category list leaves the library.
		navigationStack.clear();
		currentFilter = "";
		// NO_DATA keeps the category list off the back stack.
		showList(categoryAdapter, NO_DATA, null, (String) getResources().getText(R.string.categories), 0);
	}

	private void setForwardAnimation() {
		flipper.setInAnimation(mainActivity, R.anim.arrive_from_right);
		flipper.setOutAnimation(mainActivity, R.anim.leave_to_left);
	}

	/**
	 * Emulate activity stack navigation
	 * 
	 * @return false when the library is at its top, with nothing left to go back to
	 */
	public boolean onBackPressed() {
		// The reverse of setForwardAnimation(), for every back move.
		flipper.setInAnimation(mainActivity, R.anim.arrive_from_left);
		flipper.setOutAnimation(mainActivity, R.anim.leave_to_right);

		this.skipHistory = true;

		// Back goes through the navigation stack first and only leaves the library once the stack
		// is empty. Folder pages cannot be rebuilt from a stored state, so they return to the
		// categories.
		if (navigationStack.size() > 0) {
			NavigationState ams = navigationStack.removeLast();

			switch (ams.nature) {
			case FILESYSTEM_PAGE:
			case CURR_FOLDER_PAGE:
				resetToCategories();
				break;
			default:
				Log.d("", "remove ams: " + ams.toString());
				// skipHistory keeps the restored page from being pushed again. ams.position
				// restores the scroll position.
				navigate(ams.nature, ams.data, ams.position);
			}
			return true;
		}
		// showList() was not called, so the flag is reset here.
		skipHistory = false;
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.add_music, container, false);

		firstList = (TouchListView) mainView.findViewById(R.id.list1);
		secondList = (TouchListView) mainView.findViewById(R.id.list2);

		flipper = (ViewFlipper) mainView.findViewById(R.id.flipper);

		titleBar = (TextView) mainView.findViewById(R.id.add_music_textBar);
		// Starting on firstList, the first showList() below fills secondList.
		currentList = firstList;
		navigationStack = new LinkedList<NavigationState>();

		Resources res = getResources();
		// bindView() reads column 0 as the page id and column 1 as the label.
		MatrixCursor categoryItems = new MatrixCursor(new String[] { "_id", "name" });
		categoryItems.addRow(new Object[] { ARTISTS_PAGE, res.getText(R.string.artist) });
		categoryItems.addRow(new Object[] { GENRES_PAGE, res.getText(R.string.genre) });
		categoryItems.addRow(new Object[] { FILESYSTEM_PAGE, res.getText(R.string.folder) });
		categoryItems.addRow(new Object[] { PLAYLISTS_PAGE, res.getText(R.string.all_playlists) });
		categoryItems.addRow(new Object[] { ALL_TRACKS_PAGE, res.getText(R.string.all_tracks) });

		categoryAdapter = new LibraryCursorAdapter(mainActivity, categoryItems, SEG);

		notifier = new ToastHelper(mainActivity);
		// Set before the first showList(). mainActivity is already set by onAttach().
		libraryHelper = MediastoreHelper.getInstance(mainActivity);

		setForwardAnimation();

		// bootstrap the library
		showList(categoryAdapter, NO_DATA, null, (String) getResources().getText(R.string.categories), 0);

		for (TouchListView list : new TouchListView[] { firstList, secondList }) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openItem(view);
				}
			});
			// emulate a menu
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// False when the item has no actions.
					return prepareContextualOptions((Integer) view.getTag(R.string.ITEM_NATURE_KEY),
							view.getTag(R.string.DATA_KEY_ID));
				}
			});
			// No RemoveListener is set, so a release in the right fifth of a list calls nothing
			// here.
			list.setDragListener(dragListener);
			list.setDropListener(dropListener);
		}
		return mainView;
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or the cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
		musicPlayer = (SensorMusicPlayer) activity.getApplication();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The receiver may not be registered, and unregistering it then throws
			// IllegalArgumentException, which is ignored.
			mainActivity.unregisterReceiver(dropReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only senders holding the internal permission reach the receiver. onPause() unregisters
		// it.
		mainActivity.registerReceiver(dropReceiver, new IntentFilter(MyIntentAction.IS_ITEM_DROPPED_IN_TRACKLIST), MyIntents.INTERNAL_BROADCAST_PERMISSION, null);

		// A resume restarts at the category list and drops the back stack, unless a screen has
		// just opened the library on a page of its choice.
		if (goBackToTopOnResume) {
			resetToCategories();
		}
		// Set back, so the next resume starts from the categories again.
		goBackToTopOnResume = true;
	}

	/** A row picked up is offered to the tracklist, which the pager then shows. */
	private final TouchListView.DragListener dragListener = new TouchListView.DragListener() {
		@Override
		public void startDrag(int from, int to, View item) {
			// Kept until the tracklist reports where the item landed.
			draggedNature = (Integer) item.getTag(R.string.ITEM_NATURE_KEY);
			draggedData = item.getTag(R.string.DATA_KEY_ID);
			musicPlayer.sendBroadcast(new Intent(MyIntentAction.IS_START_DRAG_FROM_MUSIC_LIBRARY));
		}

		@Override
		public void drag(int from, int to, View item) {
		}
	};

	/** The drag ends: the library comes back, a little later when the tracklist took the item. */
	private final TouchListView.DropListener dropListener = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to, boolean fromAnotherList) {
			// When the tracklist is taking the drop, the library waits before coming back;
			// otherwise it returns at once.
			int delay = musicPlayer.isTrackListIsProcessingADrop()
					? SettingsConstants.TIME_BEFORE_SWITCHING_BACK_TO_LIB_AFTER_DROP : 0;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Cleared only when the delayed run fires.
					musicPlayer.setTrackListIsProcessingADrop(false);
					musicPlayer.sendBroadcast(new Intent(MyIntentAction.IS_STOP_DRAG_FROM_MUSIC_LIBRARY));
				}
			}, delay);
		}
	};

	/** The item dragged from here was dropped in the tracklist: its tracks go in at that row. */
	private final BroadcastReceiver dropReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the broadcast carries no position.
			int position = intent.getIntExtra(TracklistFragment.ITEM_DROPPED_POS_KEY, -1);
			Object data = draggedData;
			// A plain file from a folder page is turned into its library Track.
			if (draggedNature == CURR_FOLDER_PAGE && !new File((String) data).isDirectory()) {
				data = libraryHelper.getTrackFromFile((String) data);
			}
			if (data instanceof Track) {
				getTracklistService().addToTrackListAt((Track) data, position);
				notifier.toastAddedTrack(1);
			} else {
				// Null for an item without tracks of its own, and then nothing is added.
				Cursor cursor = getItemTracks(draggedNature, data);
				if (cursor != null) {
					getTracklistService().addToTrackListAt(cursor, position, countingListener(cursor.getCount()));
				}
			}
		}
	};

	@Override
	public void onFocusGain() {
	}

	@Override
	public void onFragmentTabReselected() {
		resetToCategories();
	}

	private Orientation orientation;

	@Override
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * A page of the library as it was left, to come back to it.
	 */
	private static class NavigationState {
		/**
		 * nature and data are what navigate() gets back. position is the first visible row of the
		 * page left.
		 */
		final int nature;
		final Object data;
		final int position;

		NavigationState(int nature, Object data, int position) {
			this.nature = nature;
			this.data = data;
			this.position = position;
		}

		@Override
		public String toString() {
			return nature + ":" + data + "@" + position;
		}
	}

	/**
	 * Rows of a library cursor: each row view carries its item nature (R.string.ITEM_NATURE_KEY)
	 * and its data (R.string.DATA_KEY_ID), a key, an id, a path or a Track.
	 */
	private static class LibraryCursorAdapter extends CursorAdapter {

		private final int itemNature;

		LibraryCursorAdapter(Context context, Cursor cursor, int itemNature) {
			super(context, cursor, 0);
			this.itemNature = itemNature;
		}

		/** Rows are told apart by position: the "all tracks" rows have no id of their own. */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// An empty row; bindView() fills it and sets its tags.
			return LayoutInflater.from(context).inflate(R.layout.library_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			TextView title = (TextView) view.findViewById(R.id.library_item_title);
			TextView subtitle = (TextView) view.findViewById(R.id.library_item_subtitle);
			Object data;
			String label;
			String sublabel = "";
			switch (itemNature) {
			case TRACK_ITEM:
				Track track = Track.getTrack(c.getString(MediastoreHelper.DATA_COL_INDEX),
						c.getString(MediastoreHelper.ARTIST_COL_INDEX),
						c.getString(MediastoreHelper.TITLE_COL_INDEX),
						c.getInt(MediastoreHelper.AUDIO_ID_COL_INDEX),
						c.getString(MediastoreHelper.ARTIST_ID_COL_INDEX),
						c.getInt(MediastoreHelper.ALBUM_ID_COL_INDEX),
						c.getString(MediastoreHelper.ALBUM_NAME_COL_INDEX),
						c.getInt(MediastoreHelper.TRACKNUM_COL_INDEX),
						c.getInt(MediastoreHelper.DATE_ADDED_COL_INDEX));
				data = track;
				label = track.title;
				sublabel = track.artist;
				break;
			case CURR_FOLDER_PAGE:
				// Folder cursor columns: 0 is the path, 1 the name.
				data = c.getString(0);
				label = c.getString(1);
				break;
			case SEG:
			case GENRE_SEG:
			case PLAYLIST_SEG:
				// Categories, genres and playlists carry an Integer id in column 0.
				data = c.getInt(0);
				label = c.getString(1);
				break;
			default:
				// Artists, albums and genre artists carry a String key in column 0.
				data = c.getString(0);
				label = c.getString(1);
				break;
			}
			title.setText(label);
			subtitle.setText(sublabel);
			// Only tracks have a subtitle; an empty one takes no space.
			subtitle.setVisibility(sublabel.length() > 0 ? View.VISIBLE : View.GONE);
			view.setTag(R.string.ITEM_NATURE_KEY, itemNature);
			view.setTag(R.string.DATA_KEY_ID, data);
		}
	}
}
