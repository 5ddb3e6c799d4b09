package com.quatavia.musicshaker.helper;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.quatavia.musicshaker.loader.AlbumArtLoader;

/**
 * Album art of a track, looked up as AlbumArtLoader does: the media library's art of its album,
 * else an image in its folder, else the default image the user chose.
 */
public class AlbumArtHelper {

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
	private static final int NOTIFICATION_ART_SIZE = 128;
	private static final int SCREEN_ART_SIZE = 512;

	/**
	 * @return the media library's address of an album's art
	 */
	public static Uri getAlbumArtUri(Context context, int albumId) {
		return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
	}

	/**
	 * Small art of an album, for notifications; null when there is none.
	 */
	public static Bitmap getAlbumArt(Context context, int albumId) {
		// No track path is passed, and 128 x 128 is asked for.
		return AlbumArtLoader.getArtwork(context, null, albumId, NOTIFICATION_ART_SIZE, NOTIFICATION_ART_SIZE);
	}

	/**
	 * Screen-sized art of the track at path; null when there is none.
	 */
	public static Bitmap getArtwork(Context context, int albumId, String path) {
		// 512 x 512 is asked for, with the track's path.
		return AlbumArtLoader.getArtwork(context, path, albumId, SCREEN_ART_SIZE, SCREEN_ART_SIZE);
	}
}
