package com.quatavia.musicshaker.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Small static helpers shared by the app: version, widgets, bitmaps, cache and text files.
 */
public class MiscUtils {

	/**
	 * @return the versionCode of the manifest, 0 when it can't be read
	 */
	public static int getVersionNumber(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Asks MyAppWidgetProvider to redraw each home-screen widget of the app.
	 */
	public static void updateWidgets(Context context) {
		// The provider is named by a string. If that class is renamed or moved, getAppWidgetIds
		// finds nothing and no widget is redrawn.
		ComponentName provider = new ComponentName(context, "com.quatavia.musicshaker.provider.MyAppWidgetProvider");
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
		// One update is sent per widget, each with its single id. With no widgets, nothing is
		// sent.
		for (int id : ids) {
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			update.setComponent(provider);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			context.sendBroadcast(update);
		}
	}

	/**
	 * Decodes an image file scaled down by a power of two so that it stays at least
	 * reqWidth x reqHeight; null when the file is no image.
	 */
	public static Bitmap decodeSampledBitmapFromFile(Context context, File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, and no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		// The size is halved while both halves still reach the request. For example, a 2000x1500
		// image asked at 512x512 gets 2, since 1000x750 fits but 500 < 512. A request of zero or
		// less keeps full size. A non-image leaves the sizes negative, so the loop ends and the
		// second decode returns null.
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Deletes everything in the app's cache directory.
	 */
	public static void trimCache(Context context) {
		File dir = context.getCacheDir();
		if (dir != null && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
	}

	/**
	 * Children go first, because File.delete fails on a directory that isn't empty. listFiles is
	 * null for a plain file.
	 */
	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		// The result is ignored; a file that can't be deleted stays.
		file.delete();
	}

	public static String encodeBase64(String text) {
		try {
			// Java always supports UTF-8, so the exception can't occur. NO_WRAP adds no line
			// breaks. For example, "hi" gives "aGk=".
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the decoded text, "" when the input is no base64
	 */
	public static String decodeBase64(String text) {
		try {
			// DEFAULT also accepts line breaks. Bad base64 throws IllegalArgumentException. Bytes
			// that aren't UTF-8 are replaced, not rejected.
			return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * @return the whole content of a text file, "" when it can't be read
	 */
	public static String getTextFromFile(File file) {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				res.write(buffer, 0, read);
			}
			// The text is decoded once at the end, so a multibyte character split across two
			// 1024-byte reads stays whole.
			return res.toString("UTF-8");
		} catch (IOException e) {
			// getMessage may be null; Log.e writes it as "null".
			Log.e(e.getMessage());
			return "";
		}
	}
}
