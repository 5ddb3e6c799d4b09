/*
 * Builds a shuffled playlist of audio file paths in a "playlist" table of the songDB database.
 * resetSongList reads the folder list that GlobalSettingsActivity saves and uses DirectoryReader
 * with DirsAndMusicFilter to collect every matching audio file under the checked folders.
 * shuffleAndPopulatePlaylistDB then shuffles the paths, clears the saved cursor position and
 * inserts them in one transaction. getCursor hands the resulting rows to callers, and songList
 * holds the paths between collection and insertion.
 */
package com.quatavia.musicshaker.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.quatavia.musicshaker.GlobalSettingsActivity;
import com.quatavia.musicshaker.util.DirectoryReader;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.LinkedList;

/**Class to help build the playlist Database.
 */
public class PlaylistAdapter {
    
    //Columns of the playlist table
    public static final String KEY_DATA = "data";
    public static final String KEY_ROWID = "_id";
    private static final String DB_NAME = "songDB";
    private static final String PLAYLIST_TABLE_NAME = "playlist";
    
    private DatabaseHelper dbHelper;
    
    private SQLiteDatabase playlistDB;
    
    /**
     * Holds the paths collected for the current reset; it is cleared at the start of each
     * resetSongList.
     */
    private LinkedList<String> songList = new LinkedList<String>();
    
    private static final int DATABASE_VERSION = 7;
    
    private final Context context;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(PLAYLIST_TABLE_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the whole playlist table and recreates it empty, so any version change loses
            // the playlist; resetSongList also calls this directly to clear the table.
            db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
            onCreate(db);
        }
    }
    
    //SQL statement to create the database
    private static final String PLAYLIST_TABLE_CREATE =
            "CREATE TABLE playlist (" +
            "_id integer primary key autoincrement, " +
            "data TEXT, " +
            "title TEXT, " +
            "display_name TEXT, " +
            "artist TEXT)";
    
    
    /**
     * Constructor
     * @param ctxt The Context within which to work, used to create the DB
     */
    public PlaylistAdapter(Context ctxt)
    {
        this.context = ctxt;
        dbHelper = new DatabaseHelper(context);
        // Opening here runs onCreate or onUpgrade at once if songDB is new or not yet at version
        // 7.
        playlistDB = dbHelper.getWritableDatabase();
    }
    
    
     public Cursor getCursor () {

         String[] columns = {
                 KEY_ROWID,
                 KEY_DATA };

         // No selection or sort order is given; the caller owns the returned cursor and must close
         // it.
         Cursor c = playlistDB.query(PLAYLIST_TABLE_NAME, columns, null, null,
                 null, null, null);

         return c;

     }


    // Getting all the songs and shuffling them
    public void resetSongList() {

        SharedPreferences prefs =
            context.getSharedPreferences(GlobalSettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);

        String paths = prefs.getString(GlobalSettingsActivity.PATHS_PREF_KEY,
                GlobalSettingsActivity.DEFAULT_MEDIA_PATH);

        // -1 keeps a trailing empty path, which a "true" or "false" flag before it consumes
        String[] songFoldersArray = paths.split(GlobalSettingsActivity.PATHS_SEPARATOR, -1);

        // Drops and recreates the playlist table
        dbHelper.onUpgrade(playlistDB, 7, 7);

        songList.clear();

        // For "true;/a;false;/b;" the array is true, /a, false, /b and an empty last entry: i=0
        // loads /a, i=2 skips /b, and i=4 reaches the empty entry, which the length check ignores.
        // A bare default path with no flag falls into the else branch and is loaded.
        for (int i = 0; i < songFoldersArray.length; i++) {
            String value = songFoldersArray[i];

            if (value.equals("true")) {                
                i++;

                String path = songFoldersArray[i];
                
                if (path.length() > 0) {
                    populateSongList(path);
                }
            } // path without a checked flag
            else if (value.equals("false")) {
                i++;  // skip it                
            }
            else {
                String path = songFoldersArray[i];
                
                if (path.length() > 0) {
                    populateSongList(path);
                }
            }
        } // for

        // Called even when no folder yielded any files, in which case the table stays empty.
        shuffleAndPopulatePlaylistDB();

    } // resetSongList

    
    private int populateSongList(String path) {
		
    	DirectoryReader dr = new DirectoryReader();
    		
		LinkedList<File> allFileList = 
			dr.getFileList(new File(path), new DirsAndMusicFilter());

		if (allFileList.size() == 0) {
			Log.e("Path error", "'" + path + "' seems empty");
			
		} else {

			for (File file : allFileList)
				if (file != null)
					songList.add(file.getAbsolutePath());
					
		} // if..else
		
		// The returned size is the running total across all folders added in this reset, not the
		// count for this path alone.
		return songList.size();

	} // populateSongList
    
	// This will fill up the table "playlist"
    private void shuffleAndPopulatePlaylistDB() {
        SharedPreferences prefs = context.getSharedPreferences(GlobalSettingsActivity.PREFS_NAME,
                Context.MODE_PRIVATE);

        Collections.shuffle(songList);
        
        SharedPreferences.Editor editor = prefs.edit();
        // The saved cursor position refers to the old row order, so it is removed before the new
        // rows are written.
        editor.remove(GlobalSettingsActivity.CURSOR_POS_KEY);
        editor.commit();

        // One transaction covers all inserts: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row added here, leaving the table empty.
        playlistDB.beginTransaction();

        try 
        {
            try {                
                for (int i = 0 ; i < songList.size(); i++ ) {
                    
                    ContentValues values = new ContentValues(5);
                    
                    String path = songList.get(i);
                    values.put(KEY_DATA, path);

                    // The _id column autoincrements, so ids follow the shuffled order.
                    playlistDB.insert(PLAYLIST_TABLE_NAME, null, values);
                }               
                playlistDB.setTransactionSuccessful();
            }
            catch (Exception e) {
                Toast toast = Toast.makeText(context, "Error inserting song", 4000);
                toast.show();
            } // try

        } finally 
        {
            playlistDB.endTransaction(); 
        } // try
        
	} // shuffleAndPopulatePlaylistDB
    
    
    // Filter to retrieve directory paths and only certain audio types
    class DirsAndMusicFilter implements FileFilter {
	    	
    	/**
    	 * Directories always pass; a file passes only if its lower-cased name ends with a dot and
    	 * one of the accepted extensions, so "Song.MP3" passes and "cover.jpg" does not.
    	 */
    	@Override
    	public boolean accept(File path) {

	    	// Skip non-music files
	    	if (!path.isDirectory()) {

	    		String pathName = path.getName();
                boolean accept = false;

				for (int i = 0; i < GlobalSettingsActivity.ACCEPTED_FORMAT.length; i++) {

					if (pathName.toLowerCase().endsWith("." + GlobalSettingsActivity.ACCEPTED_FORMAT[i])) {
						accept = true;
						break;
					}
					
				} // for
	    		
				return accept || path.isDirectory() || path.getName().
					endsWith(".mp3") || path.getName().endsWith(".ogg");
	    		
	    	} // if
	    	
	    	return true;
    	}
    } // DirsAndMusicFilter

} // End PlaylistAdapter
