package com.quatavia.musicshaker.cache.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.quatavia.musicshaker.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap cache in two levels: memory (an LRU cache sized as a share of the app's memory) and
 * disk (PNG files in a folder of the app's cache directory).
 */
public class ImageCache {

	/** What a cache is made of; set its fields before building the ImageCache. */
	public static class ImageCacheParams {
		final File diskCacheDir;
		public boolean memoryCacheEnabled = true;
		public boolean initDiskCacheOnCreate = false;
		/**
		 * 4 MiB, counted in bytes to match sizeOf below.
		 */
		int memCacheSize = 4 * 1024 * 1024;

		/**
		 * @param uniqueName the folder of this cache inside the app's cache directory
		 */
		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** Memory cache size as a share (0.01 to 0.8) of the memory the app may use. */
		public void setMemCacheSizePercent(float percent) {
			// The share is multiplied by the app's maximum heap in bytes. For example, 0.1 of a 64
			// MiB heap gives 6,710,886 bytes.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	private final ImageCacheParams params;
	private LruCache<String, Bitmap> memoryCache;
	private boolean diskCacheReady = false;

	public ImageCache(ImageCacheParams params) {
		this.params = params;
		if (params.memoryCacheEnabled) {
			memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Entries are measured in bytes, so memCacheSize is a byte limit.
					return bitmap.getByteCount();
				}
			};
		}
		if (params.initDiskCacheOnCreate) {
			initDiskCache();
		}
	}

	private synchronized void initDiskCache() {
		// The folder is checked on each use, so a deleted folder is made again. Nothing is written
		// to disk while this stays false.
		diskCacheReady = params.diskCacheDir.isDirectory() || params.diskCacheDir.mkdirs();
	}

	private File diskFile(String key) {
		// The file name is the key's hash code in hex, followed by .png.
		return new File(params.diskCacheDir, Integer.toHexString(key.hashCode()) + ".png");
	}

	Bitmap getBitmapFromMemCache(String key) {
		return memoryCache == null ? null : memoryCache.get(key);
	}

	Bitmap getBitmapFromDiskCache(String key) {
		initDiskCache();
		File file = diskFile(key);
		// A missing file or an undecodable one gives null, and the image is then loaded from its
		// source.
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	void addBitmapToCache(String key, Bitmap bitmap) {
		if (memoryCache != null) {
			memoryCache.put(key, bitmap);
		}
		initDiskCache();
		if (diskCacheReady) {
			// A failed write is only logged; the memory copy is still kept.
			try (FileOutputStream out = new FileOutputStream(diskFile(key))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				Log.e(e.getMessage());
			}
		}
	}
}
