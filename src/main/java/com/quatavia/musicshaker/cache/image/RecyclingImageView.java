package com.quatavia.musicshaker.cache.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for bitmaps held by ImageCache: it lets go of its bitmap when it leaves the window,
 * so that the cache alone decides how long a bitmap lives.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The image is cleared before detaching, so the view holds no bitmap afterwards. It shows
		// nothing if attached again until an image is set.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}
