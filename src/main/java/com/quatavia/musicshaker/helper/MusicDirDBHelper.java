/*
 * Keeps the set of directory paths accepted for the music scan in a one-table SQLite database. A
 * single shared instance opens the database for writing once, through the nested open helper that
 * creates the table on first use and recreates it empty when the version is raised. Callers write
 * paths with insertMusicDirInDB and read them back with getMusicDirFromDB. Inserts only add rows,
 * so the same path can be stored more than once, and reading into a set collapses those repeats.
 */
package com.quatavia.musicshaker.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that deals with the dirDB database that is composed of one single table 
 * storing simple string that corresponds to accepted directories for music scan
 */
public class MusicDirDBHelper
{
	private static final String DIRLIST_TABLE_NAME 	=	"dirlist";
	private static final String KEY_DATA 			= "data";
	private static final String DB_NAME				= "dirDB";
	private static final String DIRLIST_TABLE_CREATE = "CREATE TABLE "+DIRLIST_TABLE_NAME+" (id integer primary key autoincrement, "+KEY_DATA+" TEXT)";

	private static final int DATABASE_VERSION = 7;

	private static final int DATA_INDEX		= 0;

	private final Context context;
	private final SQLiteDatabase musicDirDB;
	private Cursor cursor;
	private static MusicDirDBHelper instance;

	private MusicDirDBHelper(Context ctxt)
	{
		this.context = ctxt;
		final DatabaseHelper dbHelper = new DatabaseHelper(context);
		// Opening the writable database here runs onCreate or onUpgrade if needed, so every later
		// query uses this one connection.
		musicDirDB	= dbHelper.getWritableDatabase();
	}
	
	/**
	 * Only the first context passed in is kept for the life of the instance; contexts given on
	 * later calls are ignored.
	 */
	public static MusicDirDBHelper getInstance(Context context) {
		  if(instance == null) {
			  instance = new MusicDirDBHelper(context);
		  }
		  return instance;
	}
	
	public Cursor getCursor() {
		return cursor;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DIRLIST_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrading discards every stored directory instead of migrating the rows.
			db.execSQL("DROP TABLE IF EXISTS "+DIRLIST_TABLE_NAME);
			onCreate(db);
		}
	}

	public void insertMusicDirInDB(Set<String> acceptedDir)
	{
		String[] acceptedDirArray = new String[acceptedDir.size()];
		acceptedDir.toArray(acceptedDirArray);
		// Each path is inserted in its own transaction, so a failed row is reported with a toast
		// and skipped while the other rows still commit.
		for(int i = 0; i < acceptedDirArray.length;i++) {
			try{
				musicDirDB.beginTransaction();
				final ContentValues value = new ContentValues(1);
				value.put(KEY_DATA, acceptedDirArray[i]);
				musicDirDB.insert(DIRLIST_TABLE_NAME, null, value);
				musicDirDB.setTransactionSuccessful();
			}catch(Exception e){
				Toast toast = Toast.makeText(context, "Error inserting in db", Toast.LENGTH_LONG);
				try{
					toast.show();
				}catch(Exception e1){
					e1.printStackTrace();
				}
			}finally{
				musicDirDB.endTransaction();
			}
		}
	}

	public Set<String> getMusicDirFromDB()
	{
		Set<String> res = new HashSet<String>();
		String[] columns = { KEY_DATA };

		Cursor c = musicDirDB.query(DIRLIST_TABLE_NAME, columns, null,null,null,null, null);
		// An empty table yields null rather than an empty set, so callers must check for null.
		if (c != null && c.moveToFirst())
		{
			while(!c.isAfterLast() && !c.isBeforeFirst()){
				res.add(c.getString(DATA_INDEX));
				c.moveToNext();
			}

		}
		else{
			res = null;
		}
		if (c != null)
			c.close();
		return res;
	}
}
