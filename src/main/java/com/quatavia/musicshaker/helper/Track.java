/*
 * Represents one audio track and interns instances by file path in a static process-wide map, so
 * the factories return the stored object for a known path and ignore their other arguments.
 * Instances enter the map through the getTrack factories, through Parcelable unmarshalling, which
 * delegates to getTrack, and through JSON parsing with Gson; the justAdd variant and clearMap let
 * callers replace or drop entries. The private constructor substitutes placeholder text for
 * missing artist, title and album, and natural ordering delegates to the artist comparator from
 * TrackSorting.
 */
package com.quatavia.musicshaker.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quatavia.musicshaker.vo.TrackSorting;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

public class Track implements Parcelable, Comparable {

	/**
	 * Keyed by path, holding at most one Track per path until clearMap is called.
	 */
	private static final HashMap<String, Track> trackMap = new HashMap<String, Track>();

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {

		@Override
		public Track createFromParcel(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them; changing one side
			// alone misaligns every later value.
			String path = in.readString();
			String artist = in.readString();
			String title = in.readString();
			int trackId = in.readInt();
			String artistKey = in.readString();
			int albumId = in.readInt();
			String album = in.readString();
			int trackNumber = in.readInt();
			int dateAdded = in.readInt();			
			// Goes through the path map, so unparcelling a known path returns the existing
			// instance, not the parcelled values.
			return Track.getTrack(path, artist, title, trackId, artistKey, albumId, album, trackNumber, dateAdded);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	public final String path;
	public final String album;
	public final String artist;
	public String artistKey = "";
	public final String title;
	public final int trackId;
	public final int albumId;
	public final int trackNumber;
	/**
	 * Mutable and not written to the parcel, so a Track newly built from a parcel has 0 here.
	 */
	public int duration = 0;
	public final int dateAdded;
	public static final String STRING_SEPARATOR = ";;";

	private Track(String path, String artist, String title, int trackId, String artistKey, int albumId, String album, int trackNumber, int dateAdded) {
		this.path = path;
		// Null or empty strings become fixed placeholders, e.g. an empty artist is stored as
		// "artist".
		if(artist == null || artist.isEmpty()) {
			this.artist = "artist";
		} else {
			this.artist = artist;
		}
		if(title == null || title.isEmpty()) {
			this.title = "title";
		} else {
			this.title = title;
		}
		this.trackId = trackId;
		this.albumId = albumId;
		if(album == null || album.isEmpty()) {
			this.album = "album";
		} else {
			this.album = album;
		}
		this.trackNumber = trackNumber;
		// Stored as given, with no placeholder, so a null argument replaces the "" initializer
		// with null.
		this.artistKey = artistKey;
		this.dateAdded = dateAdded;
	}

	public static Track getTrack(String path, String artist, String title, int trackId, String artistKey, int albumId, String album, int trackNumber, int dateAdded) {
		Track res;
		// Lookup by path only; a hit returns the stored track even when the other arguments
		// differ.
		Track pre = trackMap.get(path);

		if (pre != null) {
			res = pre;
		} else {
			res = new Track(path, artist, title, trackId, artistKey, albumId, album, trackNumber, dateAdded);
			trackMap.put(path, res);
		}
		return res;
	}

	public static void clearMap() {
		trackMap.clear();
	}

	/**
	 * Either get an existing track in the map or create a new one 
	 * if no matching path was found. When justAdd is set, a new
	 * track is always created and replaces any existing one with
	 * the same path in the map.
	 * @param justAdd Whether to always create and store a new track
	 * @return The matching or newly created track
	 */
	public static Track getTrack(String path, String artist, String title, int trackId, String artistKey, int albumId, String album, int trackNumber, int dateAdded, boolean justAdd) {
		Track res;
		// Builds a fresh Track even for a known path; holders of the old instance keep it while
		// the map now points to the new one.
		if (justAdd) {
			res = new Track(path, artist, title, trackId, artistKey, albumId, album, trackNumber, dateAdded);
			trackMap.put(path, res);
		} else {
			res = getTrack(path, artist, title, trackId, artistKey, albumId, album, trackNumber, dateAdded);
		}
		return res;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * File is used only to take the last path segment.
	 */
	public String getFilename() {
		File f = new File(this.path);
		return f.getName();
	}

	@Override
	public String toString() {
		return this.path;
	}

	public String toJsonString() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		return gson.toJson(this);
	}

	public static Track getTrack(String jsonString) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		// When Gson yields null, res stays null and nothing is mapped.
		Track trackDeSerialized = gson.fromJson(jsonString, Track.class);
		Track res = null;
		if (trackDeSerialized != null) {
			// A parsed track whose path is already mapped is discarded in favour of the stored
			// instance.
			Track pre = trackMap.get(trackDeSerialized.path);
			if (pre != null) {
				res = pre;
			} else {
				res = trackDeSerialized;
				trackMap.put(res.path, res);
			}
		}
		return res;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in CREATOR.createFromParcel.
		dest.writeString(path);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeInt(trackId);
		dest.writeString(artistKey);
		dest.writeInt(albumId);
		dest.writeString(album);
		dest.writeInt(trackNumber);
		dest.writeInt(dateAdded);
	}

	@Override
	public int compareTo(Object another) {
		// Always sorts by artist, whatever order is currently chosen.
		Comparator comparator = TrackSorting.trackSortingList[TrackSorting.ARTIST_ORDER_INDEX].getComparator();
		return comparator.compare(this, another);
	}

}
