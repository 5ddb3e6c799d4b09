/*
 * Draws a horizontal-style progress bar turned a quarter turn; measuring, resizing and drawing
 * each swap width and height so the bar stands upright and fills from the bottom.
 */
package com.quatavia.musicshaker.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar turned upright: its progress grows from the bottom to the top.
 */
public class VerticalProgressBar extends ProgressBar {

	public VerticalProgressBar(Context context) {
		this(context, null);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with swapped specs and then swapping the result gives the bar's long side to
		// the height; a 40x300 slot is measured as 300x40 and reported as 40x300.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 degrees and shifting by minus the height maps x=0 to the bottom edge and
		// x=height to the top, so progress drawn along x grows upward.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}
}
