package com.quatavia.musicshaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatavia.musicshaker.core.ActionBarHelper;
import com.quatavia.musicshaker.core.LibraryHelper;
import com.quatavia.musicshaker.core.Notifier;
import com.quatavia.musicshaker.core.PreferencesHelper;
import com.quatavia.musicshaker.core.Track;
import com.quatavia.musicshaker.core.TracklistManager;
import com.quatavia.musicshaker.data.AlbumCursorWrapper;
import com.quatavia.musicshaker.model.CategoryItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Multi-level library browser. Users can go from artist to album and tracks, or by genre, playlist or
 * folder, and add the tracks they find to the playlist.
 */
public class AddMusicActivity extends Activity {
	/* CONSTANTS */
	public static final int ARTISTS_PAGE = 10;
	public static final int GENRES_PAGE = 20;
	public static final int PLAYLISTS_PAGE = 30;
	public static final int FILESYSTEM_PAGE = 40;
	public static final int ALL_TRACKS_PAGE = 50;

	public static final int SEG = 0; // segment level

	/* package */
	static final int ARTIST_SEG = 11;
	static final int GENRE_SEG = 21;
	static final int GENRE_ARTIST_SEG = 22; // artist inside a genre
	static final int PLAYLIST_SEG = 31;

	// navigation states for filesystem
	static final int CURR_FOLDER_PAGE = 41;
	static final int SUB_FOLDER_PAGE = 43;

	static final int ALBUM_SEG = 12;
	/**
	 * Negative, so it never equals a page or segment id. showList() also keeps negative segments
	 * out of the back stack.
	 */
	static final int TRACK_ITEM = -2; // fake item_nature identifier

	/* package */
	static final int NO_DATA = -1;

	private SensorMusicPlayer musicPlayer;

	/* GUI */
	private ListView firstList, secondList;
	private ListView currentList;
	private ViewFlipper flipper;
	private TextView titleBar;

	/* Model */
	private CategoryItem[] categoryItems;

	/* Adapters */
	private CategoryAdapter categoryAdapter;
	private LibraryCursorAdapter artistAdapter;
	private LibraryCursorAdapter itemAdapter;
	FileScanner fileScanner;

	/* Controller */
	private ScanThread scanThread;

	/* State data */
	/**
	 * list of states the user went through, used to navigate back
	 */
	private LinkedList navigationStack;
	private int currentCategory = -1;
	String currentFilter = ""; // artist_key
	private String currentAlbum = ""; // album_key
	int currentGenreId = -1;
	private int currentPlaylistId = -1;

	/**
	 * showList() clears this after every call, so it only covers the single page shown by
	 * onBackPressed().
	 */
	private boolean skipHistory = false; // set while navigating back, so the shown page is not stored again

	/**
	 * Read once the scan dialog closes, because navigate() returns before the folder list is
	 * shown.
	 */
	int pendingIndex; // list position kept while the scan dialog is shown

	boolean playlistChanged = false; // to check if list has changed on pause
	boolean randomMode = false;

	/* Intercom */
	Set selectedPaths;

	/* INJECTABLES */
	SharedPreferences prefs;
	Notifier notifier;

	ImageView insertModeIcon;

	/**
	 * Receives the results of the ScanThread started in onPrepareDialog(), so the list is updated
	 * on the UI thread.
	 */
	final Handler handler = new ScanHandler(this);
	String lastPath;
	/**
	 * folder tree built from the known music folders
	 */
	FolderNode folderTree;

	ProgressDialog scanDialog;
	LibraryHelper libraryHelper;

	public static String[] getSupportedExtensions() {
		// FLAC is only offered from API level 12 on
		return Build.VERSION.SDK_INT < 12 ? new String[] { "mp3", "ogg", "mp4", "m4a", "wav" } : new String[] {
				"mp3", "ogg", "mp4", "m4a", "flac", "wav" };
	}

	private BroadcastReceiver changeReceiver = new AddMusicReceiver(this);

	/**
	 * Scans the last opened folder and shows its content
	 * 
	 * @param index
	 *            list position to jump to
	 */
	private void scanDirectory(int index) {
		// Each folder visit commits the last folder in navigate(), so this reopens the most recent
		// folder.
		File path = new File(PreferencesHelper.getLastFolder(prefs));

		// Not cancelable. The dialog goes to the scan callback, which must dismiss it when the
		// scan ends.
		ProgressDialog dialog = ProgressDialog.show(this, null, getResources().getText(R.string.getting_files_list),
				true, false);

		fileScanner.scan(path, new RootFolderScanCallback(this, path, index, dialog));
	}

	/**
	 * Central dispatcher for clicks and back navigation. itemNature picks the page and dataId
	 * carries what that page needs: an Integer page or id, a String key or path, or a Track. index
	 * is the list position to select.
	 */
	private void navigate(int itemNature, Object dataId, int index) {
		switch (itemNature) {
		case TRACK_ITEM: {
			Track track = (Track) dataId;
			TracklistManager.getInstance((Context) this).addTrack(track, randomMode);
			playlistChanged = true;
			notifier.showTracksAdded(1);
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
			currentCategory = (Integer) dataId;
			switch (currentCategory) {
			case ARTISTS_PAGE:
				// The artist cursor is built once and reused. The other pages make a new
				// itemAdapter on every visit.
				if (artistAdapter == null) {
					Cursor list = libraryHelper.getArtists(this);
					artistAdapter = new LibraryCursorAdapter(this, this, list, ARTIST_SEG, true);
				}
				showList(artistAdapter, SEG, null, (String) getResources().getText(R.string.all_artists), index);
				break;
			case GENRES_PAGE: {
				currentFilter = "";
				Cursor list = libraryHelper.getGenres(this);
				itemAdapter = new LibraryCursorAdapter(this, this, list, GENRE_SEG, true);
				showList(itemAdapter, SEG, null, (String) getResources().getText(R.string.all_genres), index);
				break;
			}
			case PLAYLISTS_PAGE: {
				currentFilter = "";
				Cursor list = libraryHelper.getPlaylists(this);
				itemAdapter = new LibraryCursorAdapter(this, this, list, PLAYLIST_SEG, true);
				showList(itemAdapter, SEG, null, (String) getResources().getText(R.string.all_playlists), index);
				break;
			}
			case FILESYSTEM_PAGE:
				// After a rescan is flagged, the scan dialog runs and the flag is cleared, so the
				// next visit goes straight to the folder list.
				if (SensorMusicPlayer.isRescanNeeded()) {
					selectedPaths = new HashSet();
					pendingIndex = index;
					// plays the scan dialog
					showDialog(SEG);
					SensorMusicPlayer.setRescanNeeded(false);
					break;
				}
				// The folder tree is built once, from the music folders the player already knows.
				// A null set means nothing is known yet, so a scan runs first.
				if (folderTree == null) {
					selectedPaths = musicPlayer.getMusicFolders();
					if (selectedPaths == null) {
						selectedPaths = new HashSet();
						pendingIndex = index;
						// plays the scan dialog
						showDialog(SEG);
						break;
					}
					buildFolderTree(selectedPaths);
					currentFilter = "";
					scanDirectory(index);
					break;
				}
				currentFilter = "";
				scanDirectory(index);
				break;
			case ALL_TRACKS_PAGE: {
				currentFilter = "";
				Cursor list = libraryHelper.getAllTracks(this);
				itemAdapter = new LibraryCursorAdapter(this, this, list, TRACK_ITEM, false);
				showList(itemAdapter, SEG, null, (String) getResources().getText(R.string.all_tracks), index);
				break;
			}
			default:
				break;
			}
			break;

		case ARTIST_SEG:
			currentFilter = (String) dataId;
			loadSubCategory(currentFilter, index, false);
			break;

		case ALBUM_SEG: {
			/* dataId is an albumKey */
			currentAlbum = (String) dataId;
			String albumKey = currentAlbum;
			Cursor trackList;
			String key;
			// This key is the album-level entry for "all tracks of the artist". The tracks are
			// then filtered by the artist key in currentFilter instead of an album key.
			if (albumKey.equals("xdfgg65543dfz63875h")) {
				// get all tracks indexed by the artistKey
				key = libraryHelper.getArtistName(this, currentFilter);
				trackList = libraryHelper.getTracks(this, "artist_key", currentFilter);
			} else {
				trackList = libraryHelper.getTracks(this, "album_key", albumKey);
				key = libraryHelper.getAlbumName(this, albumKey);
			}

			itemAdapter = new LibraryCursorAdapter(this, this, trackList, TRACK_ITEM, false);
			// Stores ARTIST_SEG with the artist key, so going back reopens that artist's album
			// list.
			showList(itemAdapter, ARTIST_SEG, currentFilter, key, index);
			break;
		}

		case GENRE_SEG: {
			currentFilter = "";
			currentGenreId = (Integer) dataId; // store this item
			Cursor list = libraryHelper.getGenreArtists(this, currentGenreId);
			// Genre artists get the same wrapper as album lists, so one adapter type serves both.
			AlbumCursorWrapper albumCursor = new AlbumCursorWrapper(list, this);
			itemAdapter = new LibraryCursorAdapter(this, this, albumCursor, GENRE_ARTIST_SEG, true);
			// Going back from a genre re-enters SEG with GENRES_PAGE, which reloads the genre
			// list.
			showList(itemAdapter, SEG, GENRES_PAGE, libraryHelper.getGenreName(this, currentGenreId), index);
			break;
		}

		case GENRE_ARTIST_SEG:
			currentFilter = (String) dataId;
			loadSubCategory(currentFilter, index, true);
			break;

		case PLAYLIST_SEG: {
			currentFilter = "";
			currentPlaylistId = (Integer) dataId; // store this item
			Cursor list = libraryHelper.getPlaylistTracks(this, currentPlaylistId);
			itemAdapter = new LibraryCursorAdapter(this, this, list, TRACK_ITEM, false);
			showList(itemAdapter, SEG, PLAYLISTS_PAGE, libraryHelper.getPlaylistName(this, currentPlaylistId), index);
			break;
		}

		case CURR_FOLDER_PAGE:
		case SUB_FOLDER_PAGE: {
			currentFilter = "";

			// A null path while in folder mode also returns to the category list without a history
			// entry.
			if (dataId == null) {
				currentCategory = -1;
				showList(categoryAdapter, NO_DATA, null, (String) getResources().getText(R.string.categories), index);
				break;
			}
			String path = dataId.toString();
			File file = new File(path);
			// Folders are scanned and remembered as the last folder. Plain files are added as a
			// single track if the library knows them, and any other file is reported as
			// unsupported.
			if (file.isDirectory()) {
				ProgressDialog dialog = ProgressDialog.show(this, null,
						getResources().getText(R.string.getting_files_list), true, false);

				SharedPreferences.Editor editor = prefs.edit();
				PreferencesHelper.setLastFolder(editor, path);
				// Committed before the scan, so scanDirectory() and later visits start from this
				// folder.
				editor.commit();

				fileScanner.scan(file, new FolderScanCallback(this, file, path, index, dialog));
				break;
			}
			Track track = libraryHelper.getTrack(getContentResolver(), file);
			if (track != null) {
				TracklistManager.getInstance((Context) this).addTrack(track, randomMode);
				playlistChanged = true;
				notifier.showTracksAdded(1);
				break;
			}
			notifier.showUnsupportedFile();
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
			NavigationState ams = new NavigationState(this, segment, dataId, firstPos);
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
	private void loadSubCategory(String filter, int jumpToIndex, boolean isGenre) {
		String key;
		int newSegment;
		Object previousDataId;
		Cursor trackList;

		// Inside a genre, going back returns to that genre's artists (GENRE_SEG with the genre
		// id). Outside a genre, it returns to the artist list (SEG with ARTISTS_PAGE).
		if (isGenre) {
			previousDataId = currentGenreId;

			// This key marks the "all tracks of the genre" entry. It lists the genre's tracks
			// directly, with no album level.
			if (filter.equals("xdfgg65543dfz63875h")) {
				trackList = libraryHelper.getGenreTracks(this, currentGenreId);
				itemAdapter = new LibraryCursorAdapter(this, this, trackList, TRACK_ITEM, false);
				key = libraryHelper.getGenreName(this, currentGenreId);
				newSegment = GENRE_SEG;

			} else {
				trackList = libraryHelper.getArtistAlbumsInGenre(this, String.valueOf(filter), currentGenreId);
				AlbumCursorWrapper albumCursor = new AlbumCursorWrapper(trackList, this);
				itemAdapter = new LibraryCursorAdapter(this, this, albumCursor, ALBUM_SEG, true);
				key = libraryHelper.getArtistName(this, filter);
				newSegment = GENRE_SEG;
			}
		} else {
			key = libraryHelper.getArtistName(this, filter);
			previousDataId = ARTISTS_PAGE;
			trackList = libraryHelper.getArtistAlbums(this, filter);
			AlbumCursorWrapper albumCursor = new AlbumCursorWrapper(trackList, this);
			itemAdapter = new LibraryCursorAdapter(this, this, albumCursor, ALBUM_SEG, true);
			newSegment = SEG;
		}

		showList(itemAdapter, newSegment, previousDataId, key, jumpToIndex);

	}

	private void buildFolderTree(Set files) {
		String[] dirs = new String[files.size()];
		files.toArray(dirs);

		// tree is the base of the forest
		folderTree = new FolderNode(this, "tree");
		FolderNode root = folderTree;
		new FolderNode(this, "forest");
		for (String pathStr : Arrays.asList(dirs)) {
			String[] splittedPath = pathStr.split("/");
			int len = splittedPath.length;
			FolderNode currElement = root;

			for (int i = 0; i < len; i++) {
				// addChild is used as the next step down, so shared prefixes of several folders
				// share nodes.
				currElement = currElement.addChild(splittedPath[i]);
			}
		}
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_an_action);
		builder.setItems(options, new ActionClickListener(this, actions));

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the actions available for a long clicked item
	 * 
	 * @return false if the item has no actions
	 */
	private boolean showItemActions(View view) {
		int itemNature = (Integer) view.getTag(R.string.ITEM_NATURE_KEY);
		Resources res = getResources();
		CharSequence[] addOptions = { res.getText(R.string.add_to_playlist),
				res.getText(R.string.clear_playlist_and_add) };
		CharSequence[] playlistOptions = { res.getText(R.string.add_to_playlist),
				res.getText(R.string.clear_playlist_and_add), res.getText(R.string.delete_playlist) };
		CharSequence[] replaceOptions = { res.getText(R.string.clear_playlist_and_add) };
		CharSequence[] trackOptions = { res.getText(R.string.play_right_after_current),
				res.getText(R.string.add_to_playlist) };
		TracklistManager tracklist = TracklistManager.getInstance((Context) this);
		switch (itemNature) {
		case TRACK_ITEM: {
			Track track = (Track) view.getTag(R.string.DATA_KEY_ID);
			showActionDialog(trackOptions, new Runnable[] { new PlayTrackNextAction(this, tracklist, track),
					new AddTrackAction(this, tracklist, track) });
			break;
		}
		case SEG:
			// Long clicks on the browse categories just open them. Only "all tracks" offers an
			// action: replace the playlist.
			switch ((Integer) view.getTag(R.string.DATA_KEY_ID)) {
			case ARTISTS_PAGE:
			case GENRES_PAGE:
			case PLAYLISTS_PAGE:
			case FILESYSTEM_PAGE:
				openItem(view);
				return true;
			case ALL_TRACKS_PAGE:
				showActionDialog(replaceOptions, new Runnable[] { new ReplaceWithAllTracksAction(this, tracklist) });
				return true;
			default:
				return true;
			}
		case GENRE_ARTIST_SEG:
			// This key marks the "all tracks of the genre" entry among the genre's artists. Any
			// other key falls through to the artist actions below.
			if (view.getTag(R.string.DATA_KEY_ID).toString().equals("xdfgg65543dfz63875h")) {
				Cursor cursor = libraryHelper.getGenreTracks(this, currentGenreId);
				// Both actions share one cursor, which is created before the user picks an option.
				showActionDialog(addOptions, new Runnable[] { new GenreNoArtistAddAction(this, tracklist, cursor),
						new GenreNoArtistReplaceAction(this, tracklist, cursor) });
				break;
			}
			// other artists of a genre are handled like any artist
		case ARTIST_SEG: {
			String artistKey = (String) view.getTag(R.string.DATA_KEY_ID);
			Cursor cursor = libraryHelper.getTracks(this, "artist_key", artistKey);
			showActionDialog(addOptions, new Runnable[] { new ArtistTracksAddAction(this, tracklist, cursor),
					new ArtistTracksReplaceAction(this, tracklist, cursor) });
			break;
		}
		case ALBUM_SEG: {
			if (view.getTag(R.string.DATA_KEY_ID).toString().equals("xdfgg65543dfz63875h")) {
				Cursor cursor = libraryHelper.getTracks(this, "artist_key", currentFilter);
				showActionDialog(addOptions, new Runnable[] { new ArtistAllTracksAddAction(this, tracklist, cursor),
						new ArtistAllTracksReplaceAction(this, tracklist, cursor) });
				break;
			}
			String albumKey = (String) view.getTag(R.string.DATA_KEY_ID);
			Cursor cursor = libraryHelper.getTracks(this, "album_key", String.valueOf(albumKey));
			showActionDialog(addOptions, new Runnable[] { new AlbumTracksAddAction(this, tracklist, cursor),
					new AlbumTracksReplaceAction(this, tracklist, cursor) });
			break;
		}
		case GENRE_SEG: {
			Integer genreId = (Integer) view.getTag(R.string.DATA_KEY_ID);
			Cursor cursor = libraryHelper.getGenreTracks(this, genreId.intValue());
			showActionDialog(addOptions, new Runnable[] { new GenreAddAction(this, tracklist, cursor),
					new GenreReplaceAction(this, tracklist, cursor) });
			break;
		}
		case PLAYLIST_SEG: {
			Integer playlistId = (Integer) view.getTag(R.string.DATA_KEY_ID);
			Cursor cursor = libraryHelper.getPlaylistTracks(this, playlistId.intValue());
			showActionDialog(playlistOptions, new Runnable[] { new PlaylistAddAction(this, tracklist, cursor),
					new PlaylistReplaceAction(this, tracklist, cursor),
					new PlaylistDeleteAction(this, tracklist, playlistId) });
			break;
		}
		case CURR_FOLDER_PAGE: {
			String path = (String) view.getTag(R.string.DATA_KEY_ID);
			File file = new File(path);
			if (file.isDirectory()) {
				showActionDialog(addOptions, new Runnable[] { new FolderAddAction(this, path, tracklist),
						new FolderReplaceAction(this, tracklist, path) });
				break;
			}
			showActionDialog(trackOptions, new Runnable[] { new FilePlayNextAction(this, file, tracklist),
					new FileAddAction(this, file, tracklist) });
			break;
		}
		case SUB_FOLDER_PAGE:
			// Returning false tells the caller that this item has no actions.
			return false;
		default:
			break;
		}
		return true;
	}

	final void resetToCategories() {
		// Clears the whole back stack, so a back press from the category list leaves the activity.
		navigationStack.removeAll(navigationStack);
		currentFilter = "";
		showList(categoryAdapter, NO_DATA, null, (String) getResources().getText(R.string.categories), 0);
	}

	private void setForwardAnimation() {
		flipper.setInAnimation(this, R.anim.arrive_from_right);
		flipper.setOutAnimation(this, R.anim.leave_to_left);
	}

	/**
	 * Emulate activity stack navigation
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		flipper.setInAnimation(this, R.anim.arrive_from_left);
		flipper.setOutAnimation(this, R.anim.leave_to_right);

		this.skipHistory = true;

		// Back goes through the navigation stack first and only leaves the activity once the stack
		// is empty. Folder pages cannot be rebuilt from a stored state, so they return to the
		// categories.
		if (navigationStack.size() > 0) {
			NavigationState ams = (NavigationState) navigationStack.removeLast();

			switch (ams.nature) {
			case FILESYSTEM_PAGE:
			case CURR_FOLDER_PAGE:
			case SUB_FOLDER_PAGE:
				resetToCategories();
				break;
			default:
				Log.d("", "remove ams: " + ams.toString());
				// skipHistory keeps the restored page from being pushed again. ams.position
				// restores the scroll position.
				navigate(ams.nature, ams.data, ams.position);
			}

		} else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_music);

		firstList = (ListView) findViewById(R.id.list1);
		secondList = (ListView) findViewById(R.id.list2);

		flipper = (ViewFlipper) findViewById(R.id.flipper);

		titleBar = (TextView) findViewById(R.id.add_music_textBar);
		currentList = firstList;
		navigationStack = new LinkedList();

		fileScanner = new FileScanner(this, this);

		prefs = getSharedPreferences(MusicShaker.PREFS_NAME, MODE_PRIVATE);
		Resources res = getResources();
		categoryItems = new CategoryItem[] { new CategoryItem(ARTISTS_PAGE, (String) res.getText(R.string.artist)),
				new CategoryItem(GENRES_PAGE, (String) res.getText(R.string.genre)),
				new CategoryItem(FILESYSTEM_PAGE, (String) res.getText(R.string.folder)),
				new CategoryItem(PLAYLISTS_PAGE, "Playlist"),
				new CategoryItem(ALL_TRACKS_PAGE, (String) res.getText(R.string.all_tracks)) };

		categoryAdapter = new CategoryAdapter(this, this, categoryItems);

		notifier = new Notifier(this);
		selectedPaths = new HashSet();
		musicPlayer = (SensorMusicPlayer) getApplication();
		libraryHelper = LibraryHelper.getInstance((Context) this);

		// action bar
		ActionBarHelper actionBar = new ActionBarHelper(this);
		// Throws if the starting intent has no "from" extra.
		boolean fromTrackList = getIntent().getStringExtra("from").equals("tracklist");
		actionBar.addNavButton(R.drawable.arrow_l, new AddMusicBackClickListener(this));
		actionBar.addNavButton(fromTrackList ? R.drawable.ic_playlist : R.drawable.icon,
				new AddMusicHomeClickListener(this));
		actionBar.addButton(R.drawable.ic_action_delete, new AddMusicClearClickListener(this));
		actionBar.addSeparator();

		// This sees the field's default, false. onResume() sets the real icon from the
		// preferences.
		insertModeIcon = actionBar.addButton(randomMode ? R.drawable.ic_rdm_insert_mode
				: R.drawable.ic_regular_insert_mode, new InsertModeClickListener(this));

		setForwardAnimation();

		// add a Click Listener on this ListView
		ItemClickListener itemListener = new ItemClickListener(this);
		// emulate a menu
		ItemLongClickListener menuListener = new ItemLongClickListener(this);

		// bootstrap the activity
		showList(categoryAdapter, NO_DATA, null, (String) getResources().getText(R.string.categories), 0);

		firstList.setOnItemClickListener(itemListener);
		secondList.setOnItemClickListener(itemListener);
		firstList.setOnItemLongClickListener(menuListener);
		secondList.setOnItemLongClickListener(menuListener);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Dialog id SEG (0) is the folder scan dialog. onPrepareDialog starts the scan thread for
		// the same id.
		case SEG:
			scanDialog = new ProgressDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			scanDialog.setMessage(getResources().getString(R.string.scaning_folder));

			dialog = scanDialog;
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The receiver may not be registered, and unregistering it then throws
			// IllegalArgumentException, which is ignored.
			unregisterReceiver(changeReceiver);
		} catch (IllegalArgumentException e) {
		}
		SharedPreferences.Editor editor = prefs.edit();
		PreferencesHelper.setRandomInsertMode(editor, randomMode);
		editor.commit();
		// automatic synchronization
		if (playlistChanged) {
			TracklistManager.getInstance((Context) this).save();
			sendBroadcast(new Intent("songlist changed"));
		}
		playlistChanged = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		case 0:
			// A new thread is started each time the dialog is shown, since a Thread can run only
			// once.
			scanThread = new ScanThread(this, handler);
			scanThread.start();
			break;

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		randomMode = PreferencesHelper.isRandomInsertMode(prefs);
		// adapt insert mode icon
		int modeResId = randomMode ? R.drawable.ic_rdm_insert_mode : R.drawable.ic_regular_insert_mode;
		insertModeIcon.setImageResource(modeResId);
		IntentFilter filter = new IntentFilter();
		registerReceiver(changeReceiver, filter);

		// Every resume restarts at the category list and drops the back stack.
		resetToCategories();
	}
}
