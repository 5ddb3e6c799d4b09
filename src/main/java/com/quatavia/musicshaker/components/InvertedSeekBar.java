/*
 * Draws a seek bar upside down: the canvas is rotated 180 degrees before the parent draws, and
 * each touch's x-coordinate is mirrored across the view width before the parent handles it, so
 * drags follow the flipped track.
 */
package com.quatavia.musicshaker.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InvertedSeekBar extends ZguiSeekBar {

	
	public InvertedSeekBar(Context context) {
        super(context);
    }

    public InvertedSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InvertedSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    
	@Override
	protected synchronized void onDraw(Canvas canvas) { 
		
		// The clip bounds give the width and height used to shift the rotated drawing back into
		// view.
		Rect canvasSize = new Rect();
		canvas.getClipBounds(canvasSize);
		
		// Rotate the canvas by 180 degree
        canvas.rotate(180);
        // move the canvas in both axis because the middle of the canvas is the origin of rotation
        canvas.translate(canvasSize.width()* (-1), canvasSize.height()*(-1));
		
		super.onDraw(canvas);
 
	}
	
	
	@Override
    public synchronized void setSecondaryProgress(int secondaryProgress) {
		 super.setSecondaryProgress(secondaryProgress);
		 // Asks for a redraw after the parent's setter has applied or held back the value.
		 invalidate();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    float x = event.getX();
	    int h = this.getWidth();
	    // Mirrors x across the width: on a 200-pixel bar, a touch at x=50 reaches the parent as
	    // x=150.
	    float newX = h - x;

	    event.setLocation(newX, event.getY());
	    return super.onTouchEvent(event);
	 }
	
	
}
