/*
 * Creates and versions the SQLite cache that maps an artist name to a small image URL, in a single
 * table.
 */
package com.quatavia.musicshaker.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ArtistInfosDBHelper extends SQLiteOpenHelper { 
			private static final String DATABASE_NAME = "artist_image_url.db"; 
			private static final int DATABASE_VERSION = 1; 

			// Our main table
			public static final String TABLE_MAIN = "main"; 
			public static final String COLUMN_ID = "_id"; 
			public static final String COLUMN_ARTIST_NAME = "artist_name"; 
			/**
			 * Column positions within the id, name, URL order used at creation and in queries that
			 * select all columns in that order.
			 */
			public static final int COLUMN_ARTIST_NAME_INDEX = 1; 
			public static final String COLUMN_SMALL_IMG_URL = "small_img_url"; 
			public static final int COLUMN_SMALL_IMG_URL_INDEX = 2; 
			
			
			// Database creation SQL statement 
			private static final String DATABASE_CREATE = "create table " 
			+ TABLE_MAIN
			+ "(" + COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_ARTIST_NAME + " text not null, " 
			+ COLUMN_SMALL_IMG_URL + " text not null);"; 

			/**
			 * Opens the database file by name at version 1 with the default cursor factory.
			 */
			public ArtistInfosDBHelper(Context context) { 
				super(context, DATABASE_NAME, null, DATABASE_VERSION); 
			} 

			// Method is called during creation of the database 
			@Override 
			public void onCreate(SQLiteDatabase database) {
				database.execSQL(DATABASE_CREATE); 
			} 

			// Method is called during an upgrade of the database, 
			// e.g. if you increase the database version 
			@Override 
			public void onUpgrade(SQLiteDatabase db, int oldVersion, 
			int newVersion) { 
				android.util.Log.w(ArtistInfosDBHelper.class.getName(), 
				"Upgrading database from version " + oldVersion + " to " 
				+ newVersion + ", which will destroy all old data"); 
				// Upgrading discards every cached row and recreates an empty table; rows are then
				// fetched again on lookup misses.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAIN); 
				onCreate(db); 
			} 
}
