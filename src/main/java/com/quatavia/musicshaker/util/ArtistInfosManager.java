/*
 * Puts an artist's small picture into an ImageView. When the artist is known, it reads the image
 * URL from the local cache table. Otherwise it requests artist info as JSON from the Last.fm API,
 * loads the second entry of its image list and stores that URL for next time. Names are stored and
 * matched in URL-encoded form, so the lookup and the insert must use the same encoding.
 */
package com.quatavia.musicshaker.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class ArtistInfosManager {
	private final SQLiteDatabase artistInfosDB; 
	private ArtistInfosDBHelper artistInfosDBHelper; 
	
	private final String[] allColumns = { ArtistInfosDBHelper.COLUMN_ID, 
			ArtistInfosDBHelper.COLUMN_ARTIST_NAME, 
			ArtistInfosDBHelper.COLUMN_SMALL_IMG_URL 
	}; 
	
	private ImageDownloader downloader;
	
	public ArtistInfosManager(Context context) {
		this.downloader = new ImageDownloader();
		
		this.artistInfosDBHelper = new ArtistInfosDBHelper(context);
		// Opened once for the manager's lifetime; destroy() closes it, and callbacks that arrive
		// later stop at the null downloader check.
		this.artistInfosDB = artistInfosDBHelper.getWritableDatabase();
	
	}
	
	public void destroy() { 
		this.downloader = null;
		this.artistInfosDBHelper = null;
		this.artistInfosDB.close();
		
	} 
	
	/**
	 * Set the small image of an Artist in the passed ImageView
	 */
	public void setArtistSmallImage(String artistName, final ImageView imgV) {
		
		final String finalArtist = URLEncoder.encode(artistName);
		
		// LIKE in SQLite ignores ASCII letter case, so encoded names that differ only in case find
		// the same cached row.
		final Cursor reusableCursor = this.artistInfosDB.query(ArtistInfosDBHelper.TABLE_MAIN,
				this.allColumns, ArtistInfosDBHelper.COLUMN_ARTIST_NAME  + " LIKE '"
				+ finalArtist + "'", null, null, null, null);
		
		final SQLiteDatabase finalDB = this.artistInfosDB;
		if (reusableCursor.moveToFirst()) { // artist is known
			String imgUrl = reusableCursor.getString(ArtistInfosDBHelper.COLUMN_SMALL_IMG_URL_INDEX);
			this.downloader.load(imgUrl, imgV);
			
		} else { // Fetch from last.fm
			
			//url to the last.fm API
			String url = "http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&artist="
					+ finalArtist + "&api_key=YOUR_LASTFM_API_KEY&format=json";
			
			JSONTask jTask = new JSONTask();
			
			jTask.setOnFinishListener(new JSONTask.OnFinishListener() {
				@Override
				public void onExecuted(JSONObject jObject) {
					// destroy() came first: the downloader and the database are gone
					if (ArtistInfosManager.this.downloader == null)
						return;
					try {
						// A missing key or an image list shorter than two entries throws
						// JSONException, which is printed and leaves the cache unchanged.
						String imgUrl = jObject.getJSONObject("artist").getJSONArray("image").getJSONObject(1).getString("#text");
						ArtistInfosManager.this.downloader.load(imgUrl,imgV);
						
						// Register into local database
			    		ContentValues values = new ContentValues(); 
			    		values.put(ArtistInfosDBHelper.COLUMN_ARTIST_NAME, finalArtist); 
			    		values.put(ArtistInfosDBHelper.COLUMN_SMALL_IMG_URL, imgUrl); 
			    		long sqlRes = finalDB.insert(ArtistInfosDBHelper.TABLE_MAIN, null, values);
			    		
			    		android.util.Log.d("",sqlRes+"");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			jTask.execute(url);
			
		}
		// The cursor can be closed right away because the fetch callback does not use it.
		reusableCursor.close();
		
	}
}
