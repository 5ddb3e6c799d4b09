/*
 * Wraps the MediaStore audio queries the app needs: tracks by path, id, genre, playlist or recent
 * addition, plus artist, album, genre and playlist listings and name lookups. It is a process-wide
 * singleton on the application context. Construction probes whether the external playlist table
 * can be queried and falls back to the internal one for later playlist URIs. Each query result is
 * stored in the shared reusableCursor field. Methods returning a Cursor leave closing to the
 * caller, while single-value lookups close it themselves.
 */
package com.quatavia.musicshaker.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.database.CursorWithExtraPlaylists;
import com.quatavia.musicshaker.service.TracklistService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Project MusicShaker
 * 
 * class MediastoreHelper knows how to connect to Mediastore & interpret data
 */
public class MediastoreHelper {

	/**
	 * Positions in mediastoreTrackProjection; the first nine columns of
	 * mediastorePlaylistTrackProjection keep the same order, so playlist cursors are read with
	 * these too.
	 */
	public static final int DATA_COL_INDEX = 0;

	public static final int ARTIST_COL_INDEX = 1;

	public static final int TITLE_COL_INDEX = 2;

	public static final int AUDIO_ID_COL_INDEX = 3;

	public static final int ALBUM_ID_COL_INDEX = 4;

	public static final int TRACKNUM_COL_INDEX = 5;

	public static final int ARTIST_ID_COL_INDEX = 6;

	public static final int ALBUM_NAME_COL_INDEX = 7;

	public static final int DATE_ADDED_COL_INDEX = 8;

	// Placeholder playlists IDs, used when displaying them

	private static final int PLAYLIST_RECENTLY_ADDED_ID = -3;

	private static final Object sLock = new Object();

	private static MediastoreHelper _instance = null;

	/**
	 * Always the application context, as set by getInstance, so the singleton keeps no Activity
	 * alive.
	 */
	private final Context mContext;

	/**
	 * Static yet reassigned by each constructor run in setUriAndVolumeForPlaylists; it starts as
	 * the audio media URI and ends as the external or internal playlists URI.
	 */
	private static Uri uriForPlaylists = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	private static final String[] mediastoreTrackProjection = new String[] {
			MediaStore.Audio.Media.DATA, // 0
			MediaStore.Audio.Media.ARTIST, // 1
			MediaStore.Audio.Media.TITLE, // 2
			MediaStore.Audio.Media._ID, // 3
			MediaStore.Audio.Media.ALBUM_ID, // 4
			MediaStore.Audio.Media.TRACK, // 5
			MediaStore.Audio.Media.ARTIST_KEY, // 6
			MediaStore.Audio.Media.ALBUM, // 7
			MediaStore.Audio.Media.DATE_ADDED,// 8
	};

	/**
	 * The DISTINCT prefix applies to the whole row; PLAY_ORDER sits at index 9 and the member row
	 * _id at 10.
	 */
	private static final String[] mediastorePlaylistTrackProjection = new String[] {
			"DISTINCT " + MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Playlists.Members.AUDIO_ID,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.ARTIST_KEY, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.DATE_ADDED,
			MediaStore.Audio.Playlists.Members.PLAY_ORDER, "_id" 
                           };

	public static int PLAY_ORDER_COL_INDEX = 9;

	private static final String[] albumProjection = new String[] {
			"DISTINCT " + MediaStore.Audio.Media.ALBUM_KEY,
			MediaStore.Audio.Media.ALBUM, "_id" };

	/**
	 * Relies on the provider wrapping the selection in parentheses: the ')' here closes that group
	 * and the provider's closing ')' ends 'GROUP BY (_id', so each track id yields one row.
	 * Anything appended after this string would land inside the GROUP BY, so it must stay last in
	 * a selection.
	 */
	private final String globalTrackCondition = MediaStore.Audio.Media.IS_MUSIC
			+ " != 0"
			+
			// Hack to inject a GROUP BY clause into the selection
			") GROUP BY ("
			+ MediaStore.Audio.Media._ID;

	/**
	 * Used both on the artists table and on genre members; getArtistsByGenre adds a GROUP BY on
	 * artist key through its selection.
	 */
	private static final String[] artistProjection = new String[] {
			"DISTINCT " + MediaStore.Audio.Media.ARTIST_KEY,
			MediaStore.Audio.Media.ARTIST, "_id" };

	private static final String[] genreProjection = new String[] {
			"DISTINCT _id", "name" };

	private static final String[] playlistProjection = new String[] {
			"DISTINCT _id", "name" };

	/**
	 * Set together with uriForPlaylists: "external" when the external playlist query returns a
	 * cursor, else "internal".
	 */
	private String volumeForPlaylist = "external";

	@SuppressWarnings("unused")
	public Cursor getReusableCursor() {
		return reusableCursor;
	}

	/**
	 * Every query method overwrites this, so getReusableCursor returns whichever cursor was opened
	 * last, which a lookup method may already have closed.
	 */
	private Cursor reusableCursor;

	private MediastoreHelper(final Context c) {
		mContext = c;
		setUriAndVolumeForPlaylists();
	}

	/**
	 * Every call returns the same instance; only the first caller's context is used, reduced to
	 * its application context.
	 */
	public static MediastoreHelper getInstance(final Context c) {
		synchronized (sLock) {
			if (_instance == null) {
				_instance = new MediastoreHelper(c.getApplicationContext());
			}
			return _instance;
		}
	}

	/**
	 * A non-null cursor from the external playlists URI counts as proof that volume is usable, and
	 * the probe cursor is closed at once; a null result switches both fields to the internal
	 * volume.
	 */
	private void setUriAndVolumeForPlaylists() {
		final Uri internalUri = MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI;
		final Uri externalUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		reusableCursor = mContext.getContentResolver().query(externalUri, null,
				null, null, null);
		if (reusableCursor != null) {
			uriForPlaylists = externalUri;
			volumeForPlaylist = "external";
			reusableCursor.close();
		} else {

			uriForPlaylists = internalUri;
			volumeForPlaylist = "internal";
		}
	}

	public Uri getUriForPlaylists() {
		return uriForPlaylists;
	}

	public String getVolumeForPlaylist() {
		return volumeForPlaylist;
	}

	/**
	 * Returns one cursor per id, in idList order, each owned by the caller; an empty list gives an
	 * empty result.
	 */
	public LinkedList<Cursor> getTracksFromPlaylists(
			final LinkedList<Integer> idList) {
		final LinkedList<Cursor> cList = new LinkedList<Cursor>();
		for (final Integer playlistId : idList) {
			final Cursor c = getTracksFromPlaylist(playlistId);
			cList.add(c);
		}
		return cList;
	}

	/**
	 * Id -3 is the synthetic recently-added playlist built from track dates; any other id is read
	 * from that playlist's members URI sorted by play order.
	 */
	public Cursor getTracksFromPlaylist(final int playlistId) {
		Cursor res;
		switch (playlistId) {

		case PLAYLIST_RECENTLY_ADDED_ID:
			res = getRecentlyAddedTracks();
			break;

		default:
			final Uri uri = makePlaylistUri(playlistId);
			try{ reusableCursor = mContext.getContentResolver().query(uri,
					             mediastorePlaylistTrackProjection, null, null,
					             MediaStore.Audio.Playlists.Members.PLAY_ORDER
					             + " COLLATE NOCASE ASC");
			}catch(Exception e){
				e.printStackTrace();
			}	
			res = reusableCursor;
			break;
		}

		return res;
	}

	public Cursor getTracksFromPath(final String path) {
		// Single quotes are doubled because the path is embedded in a SQL literal: "/Music/Bob's"
		// becomes the prefix match LIKE '/Music/Bob''s%'. globalTrackCondition comes last because
		// its GROUP BY must end the selection.
		final String s2 = path.replace("'", "''");
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mediastoreTrackProjection,
				MediaStore.Audio.Media.DATA + " LIKE '" + s2 + "%' AND "
						+ globalTrackCondition,
				null,
				MediaStore.Audio.Media.ARTIST
						+ " ASC"
						+ " , "
						+ MediaStore.Audio.Media.ALBUM
						+ " ASC"
						+ " , "
						+ MediaStore.Audio.Media.TRACK
								+ " COLLATE NOCASE ASC"           );
		return reusableCursor;
	}

	/**
	 * Reads from the cursor's current position forward with moveToNext, so a fresh cursor yields
	 * all rows but one already at the end yields none. A null cursor gives an empty list, and the
	 * cursor is not closed.
	 */
	public ArrayList<Track> getTrackListFromCursor(final Cursor c) {

		final ArrayList<Track> res = new ArrayList<Track>();
		if (c != null) {
			Track track;
			while (c.moveToNext()) {
				track = Track.getTrack(c.getString(DATA_COL_INDEX),
						c.getString(ARTIST_COL_INDEX),
						c.getString(TITLE_COL_INDEX),
						c.getInt(AUDIO_ID_COL_INDEX),
						c.getString(ARTIST_ID_COL_INDEX),
						c.getInt(ALBUM_ID_COL_INDEX),
						c.getString(ALBUM_NAME_COL_INDEX),
						c.getInt(TRACKNUM_COL_INDEX),
						c.getInt(DATE_ADDED_COL_INDEX));
				res.add(track);
			}
		}
		return res;
	}

	public Track getTrackFromFile(final File file) {
		return getTrackFromFile(file.getAbsolutePath());
	}

	/**
	 * Exact path match, reading only the first row; returns null when the path is unknown or the
	 * query returns null, and closes the cursor in both cases.
	 */
	public Track getTrackFromFile(final String path) {
		Track track = null;
		final String selection = MediaStore.Audio.Media.DATA + " =?";
		final String[] args = { path };
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mediastoreTrackProjection, selection, args, null);
		if (reusableCursor == null || !reusableCursor.moveToFirst()) {
			Log.e("", "NO SUCH SONG PATH IN MEDIASTORE !");
		} else {
			track = Track.getTrack(
					reusableCursor.getString(DATA_COL_INDEX),
					reusableCursor.getString(ARTIST_COL_INDEX),
					reusableCursor.getString(TITLE_COL_INDEX),
					reusableCursor.getInt(AUDIO_ID_COL_INDEX),
					reusableCursor.getString(ARTIST_ID_COL_INDEX),
					reusableCursor.getInt(ALBUM_ID_COL_INDEX),
					reusableCursor.getString(ALBUM_NAME_COL_INDEX),
					reusableCursor.getInt(TRACKNUM_COL_INDEX),
					reusableCursor.getInt(DATE_ADDED_COL_INDEX));
		}
		if (reusableCursor != null)
			reusableCursor.close();
		return track;
	}

	/**
	 * If either property or value is empty, the filter is only IS_MUSIC and every music track is
	 * returned. property is concatenated as a column name while value is bound, so ("_id", "42")
	 * becomes _id=? with 42.
	 */
	public Cursor getTracksWithSelection(final String property,
			final String value) {
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String[] args = null;
		if (property.length() > 0 && value.length() > 0) {
			selection = property + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + " != 0";
			args = new String[] { value };
		}
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mediastoreTrackProjection, selection, args,
				MediaStore.Audio.Media.ARTIST
						+ " ASC"
						+ " , "
						+ MediaStore.Audio.Media.ALBUM
						+ " ASC"
						+ " , "
								+ MediaStore.Audio.Media.TRACK
								+ " COLLATE NOCASE ASC"
				                 );
		return reusableCursor;
	}

	/**
	 * period is taken as hours: with 24 the cutoff is the current epoch second minus 86400, and
	 * tracks whose DATE_ADDED, in seconds, is later are returned newest first.
	 */
	Cursor getRecentlyAddedTracks() {
		final int period = PrefsHelper.getRecentlyAddedPeriod(mContext);
		final long thenSeconds = (new Date().getTime()) / 1000;
		final long nowSeconds = thenSeconds - period * 3600;
		final String selection = MediaStore.Audio.Media.DATE_ADDED + " > "
				+ nowSeconds;
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mediastoreTrackProjection, selection, null,
				MediaStore.Audio.Media.DATE_ADDED + " DESC");
		return reusableCursor;
	}

	/**
	 * Looks the id up through getTracksWithSelection on _ID, reads the first row and closes the
	 * cursor; no match returns null.
	 */
	public Track getTrackFromTrackId(final Integer trackId) {
		reusableCursor = this.getTracksWithSelection(MediaStore.Audio.Media._ID,
				"" + trackId);
		Track track;
		if (reusableCursor.getCount() > 0) {
			reusableCursor.moveToFirst();
			track = Track.getTrack(reusableCursor.getString(DATA_COL_INDEX),
					reusableCursor.getString(ARTIST_COL_INDEX),
					reusableCursor.getString(TITLE_COL_INDEX),
					reusableCursor.getInt(AUDIO_ID_COL_INDEX),
					reusableCursor.getString(ARTIST_ID_COL_INDEX),
					reusableCursor.getInt(ALBUM_ID_COL_INDEX),
					reusableCursor.getString(ALBUM_NAME_COL_INDEX),
					reusableCursor.getInt(TRACKNUM_COL_INDEX),
					reusableCursor.getInt(DATE_ADDED_COL_INDEX));
		} else {
			track = null;
		}
		reusableCursor.close();
		return track;
	}

	// - - - -
	// getPlaylistsAndCo : these functions give back cursor on all playlists /
	// artists / albums

	public Cursor getArtistAlbums(final String artistKey) {
		// Each album key appears once per artist, sorted by album name ignoring case; rows with a
		// null album are dropped before grouping.
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				albumProjection,
				MediaStore.Audio.Media.ARTIST_KEY + "=? AND "
						+ MediaStore.Audio.Media.ALBUM + " not null) "
						+
						// Hack to group by album key through the selection
						"GROUP BY (" + MediaStore.Audio.Media.ALBUM_KEY,
				new String[] { artistKey }, MediaStore.Audio.Media.ALBUM
						+ " COLLATE NOCASE ASC ");
		return reusableCursor;
	}

	/**
	 * Ordering mode 1 from preferences sorts by artist, album, then track; any other value sorts
	 * by title. Both use globalTrackCondition, so rows are grouped by track id.
	 */
	public Cursor getAllTracks() {

		switch (PrefsHelper.getLibraryAllTracksOrderingMode(mContext)) {

		case 1:
			reusableCursor = mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					mediastoreTrackProjection,
					globalTrackCondition,
					null,
					MediaStore.Audio.Media.ARTIST
							+ " COLLATE NOCASE ASC"
							+ " , "
							+ MediaStore.Audio.Media.ALBUM
							+ " COLLATE NOCASE ASC"
							+ " , "
									+ MediaStore.Audio.Media.TRACK
											+ " COLLATE NOCASE ASC");
			break;
		default:
			reusableCursor = mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					mediastoreTrackProjection,
					globalTrackCondition,
					null,
					MediaStore.Audio.Media.TITLE
							+ " COLLATE NOCASE ASC");
			break;
		}
		return reusableCursor;
	}

	/**
	 * With genreId -1, makeGenreUri yields the genres table itself rather than a genre's members;
	 * the selection groups rows so each artist key appears once.
	 */
	public Cursor getArtistsByGenre(final int genreId) {
		final Uri uri = makeGenreUri(genreId);

		reusableCursor = mContext.getContentResolver().query(
				uri,
				artistProjection,
				MediaStore.Audio.Media.ARTIST + " not null) "
						+
						// Hack to group by artist key through the selection
						"GROUP BY (" + MediaStore.Audio.Media.ARTIST_KEY, null,
				MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE ASC"
				);
		return reusableCursor;
	}

	/**
	 * Rows without a file path are excluded; ordered by artist, album, then track, like ordering
	 * mode 1 of getAllTracks.
	 */
	public Cursor getTracksByGenre(final int genreId) {
		final Uri uri = makeGenreUri(genreId);
		reusableCursor = mContext.getContentResolver().query(
				uri,
				mediastoreTrackProjection,
				MediaStore.Audio.Media.DATA + " not null",
				null,
				MediaStore.Audio.Media.ARTIST
						+ " COLLATE NOCASE ASC"
						+ " , "
						+ MediaStore.Audio.Media.ALBUM
						+ " COLLATE NOCASE ASC"
						+ " , "
								+ MediaStore.Audio.Media.TRACK
										+ " COLLATE NOCASE ASC");
		return reusableCursor;
	}

	public Cursor getAllArtists() {
		final Uri ARTIST_URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		reusableCursor = mContext.getContentResolver().query(
				ARTIST_URI, artistProjection,
				MediaStore.Audio.Media.ARTIST_KEY + " not null", null,
				MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE ASC"
						);
		return reusableCursor;
	}

	public Cursor getAllAlbums() {
		final Uri ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		reusableCursor = mContext.getContentResolver().query(
				ALBUM_URI,
				albumProjection,
				MediaStore.Audio.Media.ALBUM_KEY + " not null",
				null,
				MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC"
		);
		return reusableCursor;
	}

	/**
	 * Null or empty parts get placeholders: (null, "Song") gives "No artist - Song", and ("Band",
	 * "") gives "Band - No title".
	 */
	public static String buildTrackNames(String artist, String title) {
		String artistString;
		String titleString;

		// Build the artist and title strings
		if (title == null || title.length() == 0) {
			titleString = "No title";
		} else {
			titleString = title;
		}
		if (artist == null || artist.length() == 0) {
			artistString = "No artist";
		} else {
			artistString = artist;
		}

		// Format the string
		return artistString + " - " + titleString;
	}

	/**
	 * Turns a path into display HTML: the external storage prefix and the extension are removed,
	 * each '/' becomes a line break that opens bold, and one closing tag ends the string.
	 * "<root>/Music/b.mp3" becomes "<br/><b>Music<br/><b>b</b>"; an empty path gives null.
	 */
	@SuppressWarnings("unused")
	private Spanned fromPath2Nice(final String songPath) {
		Spanned sp;
		if (songPath.length() > 0) {

			// strip the external storage prefix and the extension
			String s = songPath.replace(Environment
					.getExternalStorageDirectory().toString(), "");
			final int indexOfExtension = s.lastIndexOf(".");
			s = s.substring(0, indexOfExtension);
			s = s.replace("/", "<br/><b>");
			s = s + "</b>";

			sp = Html.fromHtml(s);
		} else {
			sp = null;
		}
		return sp;
	}

	public Cursor getAllGenre() {
		final Uri GENRES_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		reusableCursor = mContext.getContentResolver().query(
				GENRES_URI, genreProjection, "name != ''",
				null, "name COLLATE NOCASE ASC"
						);
		return reusableCursor;
	}

	/**
	 * Combines the MediaStore playlists with one extra entry, the recently-added playlist under id
	 * -3 with its string resource, so it is listed like a stored playlist. Any exception leaves
	 * the result null.
	 */
	public CursorWithExtraPlaylists getAllPlaylists() {
		CursorWithExtraPlaylists playlists = null;
		try{
			reusableCursor = getAllMediaStorePlaylists();
			final CursorWithExtraPlaylists.Playlist[] extras = new CursorWithExtraPlaylists.Playlist[1];
			extras[0] = new CursorWithExtraPlaylists.Playlist(
					PLAYLIST_RECENTLY_ADDED_ID,
					R.string.playlist_recently_added);
			playlists = new CursorWithExtraPlaylists(reusableCursor, mContext, extras);
		}catch(final Exception e){
		}
		return playlists;
	}

	/**
	 * Leaves out the playlist whose name TracklistService.getSMPPlaylistName returns, and queries
	 * uriForPlaylists, so it follows the volume chosen at construction.
	 */
	public Cursor getAllMediaStorePlaylists() {
		reusableCursor = mContext.getContentResolver().query(uriForPlaylists,
				playlistProjection, "name!=?",
				new String[] { TracklistService.getSMPPlaylistName(mContext) },
				"name COLLATE NOCASE ASC"
						);
		return reusableCursor;
	}

	/**
	 * Maps column 0 as an int key to column 1 as a string, starting from the first row; a repeated
	 * id keeps the later row. The cursor stays open.
	 */
	public SparseArray<String> cursor2hashmap(final Cursor c) {
		final SparseArray<String> res = new SparseArray<String>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			res.put(c.getInt(0), c.getString(1));
			c.moveToNext();
		}
		return res;
	}

	/**
	 * A null key returns "" without querying; an unknown key returns null. Only the first matching
	 * track's artist is read.
	 */
	public String getArtistName(final String artistKey) {
		String res;
		if (artistKey == null) {
			res = "";
		} else {
			final String selection = MediaStore.Audio.Media.ARTIST_KEY + " =?";
			final String[] args = { artistKey };
			reusableCursor = mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.ARTIST }, selection,
					args, null);
			if (reusableCursor == null || !reusableCursor.moveToFirst()) {
				Log.e("", "NO SUCH ARTIST IN MEDIASTORE !");
				res = null;
			} else {
				res = reusableCursor.getString(0);
			}
			if (reusableCursor != null)
				reusableCursor.close();
		}
		return res;
	}

	public String getAlbumName(final String albumKey) {
		String res;
		final String selection = MediaStore.Audio.Media.ALBUM_KEY + " =?";
		final String[] args = { albumKey };
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM }, selection, args,
				null);
		if (reusableCursor == null || !reusableCursor.moveToFirst()) {
			Log.e("", "NO SUCH ALBUM IN MEDIASTORE !");
			res = null;
		} else {
			res = reusableCursor.getString(0);
		}
		if (reusableCursor != null)
			reusableCursor.close();
		return res;
	}
	
	/**
	 * res is set to "" before reading, so a failing getString yields an empty name, while no
	 * matching row yields null.
	 */
	public String getAlbumName(final int albumId) {
		String res = null;
		final String selection = MediaStore.Audio.Media.ALBUM_ID + " =?";
		final String[] args = { "" + albumId };
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM }, selection, args,
				null);
		if (reusableCursor == null || !reusableCursor.moveToFirst()) {
			Log.e("", "NO SUCH ALBUM IN MEDIASTORE !");
			res = null;
		} else {
			res = "";
			try{
			res = reusableCursor.getString(0);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (reusableCursor != null)
			reusableCursor.close();
		return res;
	}

	public String getGenreName(final int genreId) {
		String res;
		final String selection = "_id =?";
		final String[] args = { genreId + "" };
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { "name" }, selection, args, null);
		if (reusableCursor == null || !reusableCursor.moveToFirst()) {
			Log.e("", "NO SUCH GENRE IN MEDIASTORE !");
			res = null;
		} else {
			res = reusableCursor.getString(0);
		}
		if (reusableCursor != null)
			reusableCursor.close();
		return res;
	}

	/**
	 * Id -3 resolves to a string resource without a query; other ids are looked up by _id in
	 * uriForPlaylists, with null when absent.
	 */
	public String getPlaylistName(final int playlistId) {
		String res = null;
		String selection;
		String[] args;
		switch (playlistId) {
		case PLAYLIST_RECENTLY_ADDED_ID:
			res = mContext.getResources().getString(
					R.string.recently_added_period_title);
			break;
		default:
			selection = "_id =?";
			args = new String[] { "" + playlistId };
			reusableCursor = mContext.getContentResolver().query(
					uriForPlaylists,
					new String[] { "name" }, selection, args,
					null);
			if (reusableCursor == null || !reusableCursor.moveToFirst()) {
				Log.e("", "NO SUCH PLAYLIST IN MEDIASTORE !");
				res = null;
			} else {
				res = reusableCursor.getString(0);
			}
			if (reusableCursor != null)
				reusableCursor.close();

			break;
		}

		return res;
	}

	/**
	 * genreId 5 gives the genres URI plus "/5/members"; -1 gives the plain genres table.
	 */
	Uri makeGenreUri(final int genreId) {
		final String CONTENTDIR = "members";
		return genreId == -1 ? MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
				: Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/"
						+ genreId + "/" + CONTENTDIR);
	}

	/**
	 * Builds, for playlist 7, uriForPlaylists plus "/7/members", on whichever volume the
	 * constructor picked.
	 */
	Uri makePlaylistUri(final int playlistId) {
		final String CONTENTDIR = "members";
		return Uri.parse(uriForPlaylists + "/" + playlistId + "/" + CONTENTDIR);
	}

	/**
	 * Returns -1 when the query throws, -2 when it returns null or no row (through intFromCursor),
	 * otherwise the first matching _id.
	 */
	public int idForPlayList(final String name) {
		int res = -1;
		try {
			reusableCursor = mContext.getContentResolver().query(
					uriForPlaylists, new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Playlists.NAME + "=?", new String[] { name },
					MediaStore.Audio.Playlists.NAME);
		} catch (final Exception e) {
			return res;
		}
		res=intFromCursor(reusableCursor);
		return res;
	}

	/**
	 * Reads column 1, the name in playlistProjection; returns "" when the query throws or finds
	 * nothing.
	 */
	public String nameForPlaylistId(final int playlistId) {
		String name = "";
		try {
			reusableCursor = mContext.getContentResolver().query(
					uriForPlaylists,
					playlistProjection,
					MediaStore.Audio.Playlists._ID + "=?",
					new String[] { "" + playlistId },
					"name COLLATE NOCASE ASC" 
							);
		} catch (final Exception e) {
			e.printStackTrace();
			return name;
		}
		if (reusableCursor != null && reusableCursor.moveToFirst())
			name = reusableCursor.getString(1);
		if (reusableCursor != null)
			reusableCursor.close();
		return name;
	}

	/**
	 * Exact path match on DATA, giving -2 when no track has that path; query exceptions are not
	 * caught here, unlike in idForPlayList.
	 */
	public int idForTrack(final String path) {
		int res = -1;
		reusableCursor = mContext.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, MediaStore.Audio.Media.DATA);
		res=intFromCursor(reusableCursor);
		return res;
	}
	
	/**
	 * Reads column 0 of the first row and closes the cursor; -2 covers both a null cursor and an
	 * empty one, leaving -1 for callers' exception paths.
	 */
	private int intFromCursor(final Cursor c){
		int res=-2;
		if(c!=null){ // the query may return null
			c.moveToFirst();
			if(!c.isAfterLast()){
				res=c.getInt(0);
			} else {
				// -1 is reservered to the case when we catch an exception
				res=-2;
			}
			c.close();
		}
		return res;
				
	}

}
