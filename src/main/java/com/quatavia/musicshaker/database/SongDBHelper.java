/*
 * Copies the device's external audio library from the MediaStore into a "songs" table of the
 * songDB database, keeping id, title, file path, display name and artist as text. onCreate builds
 * the table when the database is first made, and resetDB fills it on request.
 */
package com.quatavia.musicshaker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

/** Used to build and maintain the SQLite database.
 *  This includes all the songs on the sdcard (as they are read).
 */
 
public class SongDBHelper extends SQLiteOpenHelper {

	private Context context;
	private final static int DATABASE_VERSION = 2;
	/**
	 * Static, so it is shared by every instance; it is set by onCreate and again by resetDB.
	 */
	private static SQLiteDatabase db;
	private static final String SONGS_TABLE_NAME = "songs";

	// query for creating a table
	private static final String SONGS_TABLE_CREATE =
		"CREATE TABLE " +  
		SONGS_TABLE_NAME +
		" (id TEXT, title TEXT, data TEXT, display_name TEXT, artist TEXT)";
	
	public SongDBHelper(Context ctxt) {
		super(ctxt, "songDB", null, DATABASE_VERSION);
		this.context = ctxt;
	}

	@Override
	public void onCreate(SQLiteDatabase newDb) {
		SongDBHelper.db = newDb;
		db.execSQL(SONGS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void resetDB() {
		String[] proj = {
				MediaStore.Audio.Media._ID,
			    MediaStore.Audio.Media.TITLE,
			    MediaStore.Audio.Media.DATA,
			    MediaStore.Audio.Media.DISPLAY_NAME,
			    MediaStore.Audio.Media.ARTIST };
		
		
		Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				proj, 
				null, 
				null, 
				null);
		
		// An empty MediaStore result inserts nothing and never opens the writable database.
		if (c.moveToFirst()) {
			db = getWritableDatabase();

			do {

				ContentValues values = new ContentValues(3);
				
				// Columns are read by position, so this order must match the proj array above.
				values.put("id", c.getString(0));
				values.put("title", c.getString(1));
				values.put("data", c.getString(2));
				values.put("display_name", c.getString(3));
				values.put("artist", c.getString(4));
				
				db.insert("songs", null, values);
			} while (c.moveToNext());
		}
		c.close();
	}
}
