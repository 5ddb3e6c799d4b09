/*
 * Supplies search suggestions from the device's media library instead of from saved recent
 * queries. query() runs three case-insensitive substring searches against MediaStore, one each for
 * artists, albums and tracks. It shapes each result into search suggestion columns and returns the
 * three cursors merged in that order.
 */
package com.quatavia.musicshaker.provider;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

public class MyCustomSuggestionProvider extends SearchRecentSuggestionsProvider{

	/**
	 * The two-line mode is only accepted together with query mode, hence both flags.
	 */
	private final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
	private static final String AUTHORITY = "com.quatavia.musicshaker.provider.MyCustomSuggestionProvider";

	public MyCustomSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Expects the typed text at index 0; lowering with Locale.US avoids language-specific case
		// rules such as the Turkish dotless i.
		final String query = selectionArgs[0].toLowerCase(Locale.US);
		// the user text is passed as a bound argument, never concatenated into the SQL
		final String likeArg = "%" + query + "%";

		// artists
		final Uri ARTIST_URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		// Aliases map MediaStore columns onto the suggestion column names; the leading DISTINCT
		// ends up right after SELECT once the columns are joined, so it applies to the whole row.
		projection = new String[]{
				"DISTINCT  0 AS suggest_format",
				"'2130837524' AS suggest_icon_1",
				"artist AS suggest_text_1",
				"'Artist' AS suggest_text_2",
				"'com.quatavia.musicshaker.display_artist' AS suggest_intent_action",
				"artist_key AS suggest_intent_data",
				"_id"

		};
		// The text is bound as an argument wrapped in % wildcards, so "beat" matches any artist
		// containing it.
		selection = "artist_key not null AND artist LIKE ?";

		Cursor artistCursor = getContext().getContentResolver().query(ARTIST_URI, projection, selection, new String[]{likeArg}, "artist ASC");

		// albums
		final Uri ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		projection = new String[]{
				"DISTINCT  0 AS suggest_format",
				"'2130837504' AS suggest_icon_1",
				"album AS suggest_text_1",
				"'Album' AS suggest_text_2",
				"'com.quatavia.musicshaker.display_album' AS suggest_intent_action",
				"album_key AS suggest_intent_data",
				"_id"
		};
		selection = "album_key not null AND album LIKE ?";

		// Albums are ordered by artist, not by album name.
		Cursor albumCursor = getContext().getContentResolver().query(ALBUM_URI, projection, selection, new String[]{likeArg}, "artist ASC");

		// tracks
		final Uri TRACK_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		projection = new String[]{
				"DISTINCT  0 AS suggest_format",
				"'2130837556' AS suggest_icon_1",
				"title AS suggest_text_1",
				"artist AS suggest_text_2",
				"'com.quatavia.musicshaker.add_track' AS suggest_intent_action",
				"_data AS suggest_intent_data",
				"_id"
		};
		// A track matches on its title or anywhere in its file path, so the same argument is bound
		// twice.
		selection = "title_key not null AND (title LIKE ? OR _data LIKE ?)";

		// The suggestion data for a track is its file path, where artists and albums pass their
		// key columns.
		Cursor trackCursor = getContext().getContentResolver().query(TRACK_URI, projection, selection, new String[]{likeArg, likeArg}, "artist ASC");


		// merge the three cursor
		return new MergeCursor(new Cursor[]{artistCursor, albumCursor, trackCursor});

	}
}
