package com.quatavia.musicshaker.cache.image;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quatavia.musicshaker.loader.AlbumArtLoader;

/**
 * Loads album art (given by its AlbumArtHelper.getAlbumArtUri) into an ImageView off the main
 * thread, through the ImageCache; a view gets only the image it asked for last.
 */
public class ImageFetcher {

	private final Context context;
	private final int imageWidth;
	private final int imageHeight;
	private ImageCache imageCache;
	private final Object pauseLock = new Object();
	private boolean pauseWork = false;
	private boolean exitTasksEarly = false;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		// The application context is kept, so pending loads do not hold on to an activity.
		this.context = context.getApplicationContext();
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void addImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public void loadImage(Object data, ImageView imageView) {
		// This one key names the image in memory, on disk and in the view's tag.
		String key = String.valueOf(data);
		Bitmap cached = imageCache == null ? null : imageCache.getBitmapFromMemCache(key);
		if (cached != null) {
			// The tag is set on a hit too, so an older pending load for this view does not
			// overwrite the image.
			imageView.setTag(key);
			imageView.setImageBitmap(cached);
		} else {
			new LoadTask(data, key, imageView).execute();
		}
	}

	/** While paused, images not in memory wait before they are read. */
	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) {
				pauseLock.notifyAll();
			}
		}
	}

	/** Pending loads end without setting their image. */
	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
		// Wakes paused tasks so they can see the exit flag and return.
		setPauseWork(false);
	}

	/** The disk cache writes each image when it is added, so nothing is left to write. */
	public void flushCache() {
	}

	private Bitmap processBitmap(Object data) {
		// The data must be a Uri ending in a numeric id; that id is taken as the album id.
		int albumId = (int) ContentUris.parseId((Uri) data);
		return AlbumArtLoader.getArtwork(context, null, albumId, imageWidth, imageHeight);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		private final String key;
		private final ImageView imageView;

		LoadTask(Object data, String key, ImageView imageView) {
			this.data = data;
			this.key = key;
			this.imageView = imageView;
			// Tagged when the task is made, so the newest request for a view wins.
			imageView.setTag(key);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (pauseLock) {
				// Waits while paused. An exit also releases the wait, and an interrupt ends the
				// task with no image.
				while (pauseWork && !exitTasksEarly) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (exitTasksEarly) {
				return null;
			}
			Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromDiskCache(key);
			if (bitmap == null) {
				bitmap = processBitmap(data);
				if (bitmap != null && imageCache != null) {
					imageCache.addBitmapToCache(key, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Skipped when the view has since asked for another image. A null bitmap clears the
			// view.
			if (!exitTasksEarly && key.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
