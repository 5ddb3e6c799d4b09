package com.quatavia.musicshaker.intent;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the app's internal broadcasts and reads their extras, so that each sender and its
 * receiver agree on the action and extra names.
 */
public class MyIntents {

	/**
	 * Actions are plain strings, not prefixed with the package. A sender and its receiver must use
	 * the same constant, so change both together.
	 */
	public static final String DISPLAY_LIBRARY = "display lib frag";
	public static final String POPUP_BUY_PROCESS = "popup buy process";
	public static final String BUY_FEATURE = "buy feature";
	public static final String POPUP_MESSAGE = "popup message";
	/**
	 * Held by this app alone (signature level): the receivers of its internal broadcasts are
	 * registered with it, so that no other app's broadcast reaches them.
	 */
	public static final String INTERNAL_BROADCAST_PERMISSION = "com.quatavia.musicshaker.permission.INTERNAL_BROADCAST";

	/**
	 * Only the three keys below are public. The others are read only through the getters of this
	 * class.
	 */
	private static final String ARTIST_KEY = "artist key";
	private static final String ALBUM_KEY = "album key";
	private static final String TOAST_TEXT_RESID_KEY = "toast text resid";
	private static final String TOAST_LENGTH_KEY = "toast length";
	private static final String TRACK_PATH_KEY = "track path";
	public static final String FEATURE_ID_KEY = "feature id";
	public static final String FEATURE_IMG_KEY = "feature img";
	public static final String MESSAGE_KEY = "message";

	/**
	 * Shows the library; on the albums of an artist when artistKey isn't null.
	 */
	public static void displayLibraryArtist(Context c, String artistKey) {
		// A null artistKey is put as a null extra, so getArtistKeyFromIntent returns null.
		c.sendBroadcast(new Intent(DISPLAY_LIBRARY).putExtra(ARTIST_KEY, artistKey));
	}

	public static String getArtistKeyFromIntent(Intent intent) {
		return intent.getStringExtra(ARTIST_KEY);
	}

	public static String getAlbumKeyFromIntent(Intent intent) {
		return intent.getStringExtra(ALBUM_KEY);
	}

	public static int getToastTextResidFromIntent(Intent intent) {
		// 0 when the extra is absent. No resource has id 0.
		return intent.getIntExtra(TOAST_TEXT_RESID_KEY, 0);
	}

	public static int getToastLengthFromIntent(Intent intent) {
		// 0 when absent, which equals Toast.LENGTH_SHORT.
		return intent.getIntExtra(TOAST_LENGTH_KEY, 0);
	}

	public static String getTrackPathFromIntent(Intent intent) {
		return intent.getStringExtra(TRACK_PATH_KEY);
	}

	/**
	 * Asks the main screen to offer the purchase of a feature (its in-app billing id and image).
	 */
	public static void popupBuyProcess(Context c, String featureId, int imgResId) {
		c.sendBroadcast(new Intent(POPUP_BUY_PROCESS).putExtra(FEATURE_ID_KEY, featureId).putExtra(FEATURE_IMG_KEY, imgResId));
	}

	/**
	 * Asks the main screen to start the purchase of a product.
	 */
	public static void buyFeature(Context c, String sku) {
		// The sku goes under the same key as the feature id of popupBuyProcess, so one extra name
		// is read for both actions.
		c.sendBroadcast(new Intent(BUY_FEATURE).putExtra(FEATURE_ID_KEY, sku));
	}

	/**
	 * Asks the main screen to show a message.
	 */
	public static void popupMessage(Context c, String msg) {
		c.sendBroadcast(new Intent(POPUP_MESSAGE).putExtra(MESSAGE_KEY, msg));
	}
}
