/*
 * Parcelable track record exposing media-store ids, artist key, title, path, track number and date
 * added, plus a JSON export.
 */
package com.quatavia.musicshaker.helper;

import android.os.Parcelable;

public interface ITrack extends Parcelable {

	int getAlbumId();
	
	String getArtist();
	
	String getArtistKey();

	int getDateAdded(); 
	
	String getFilename();
	
	String getPath();
	
	String getTitle();
	
	int getTrackId(); 

	int getTrackNumber();
	
	void setAlbumId( int albumId );

	void setArtistKey( String s );
	
	String toJsonString();
	
}
