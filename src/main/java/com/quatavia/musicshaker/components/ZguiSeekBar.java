package com.quatavia.musicshaker.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.util.AccelerometerDataAnalyzer;

/**
 * Seek bar that maps a real value range onto positions 0 to 99 and can show a disabled label.
 */
public class ZguiSeekBar extends SeekBar {
	
	private boolean visualyDisabledWhenMax = false;
	private boolean visualyDisabledWhenZero = false;
	private boolean isDisabled = false;
	private int minParsedValue = 0;
	private int maxParsedValue = 99;
	private long previousMaxSecondaryValueSetTime = 0;
	private Paint txtPaint = new Paint();
	
	public ZguiSeekBar(Context context) {
        super(context);
        // Only the first two constructors run init, so the three-argument one keeps the default
        // max.
        init();
    }

    public ZguiSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ZguiSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        // The max is not set to 99 here, unlike the other constructors.
        super(context, attrs, defStyle);
    }
    
    
	private void init() {
		txtPaint = new Paint();
		setMax(99);
	}



	public void setVisualyDisabledWhenMax(boolean value) {
		visualyDisabledWhenMax = value;
	}
	
	
	public void setVisualyDisabledWhenZero(boolean value) {
		visualyDisabledWhenZero = value;
	}
	
	
	public boolean isDisabled() {
		return isDisabled;
	}



	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draws a "disabled" label when the bar sits at its max or zero position
		if ((visualyDisabledWhenMax && getProgress()>=getMax())
				|| (visualyDisabledWhenZero && getProgress()<=0)) {
			txtPaint.setColor(Color.parseColor("#88ffff"));
			txtPaint.setTextSize(18);
			canvas.drawText(getContext().getResources().getString(R.string.sb_disabled), 50, 20, txtPaint);	
			// The disabled state is only refreshed on draw, so isDisabled reflects the last drawn
			// frame.
			isDisabled = true;
		} else {
			isDisabled = false;
		}

	}

	
	// maps a real value to a seekbar position
	private int realValueToSeekBarValue(int realValue) {
		float delta = ((float)maxParsedValue) - ((float)minParsedValue);
		int seekBarValue = 0;

		// Disabled values pin the bar at 99 whatever the range.
		if (realValue >= AccelerometerDataAnalyzer.ACC_DISABLED_AXIS_SENSITIVITY_VALUE) seekBarValue = 99;
		else {
			// relative length is a 0 to 1 value representing the value occupying the current range
			float relativeValue = (((float)realValue) - ((float)minParsedValue)) / delta;
			// it gets multiplied by 100 to get a relative position along the seekbar
			seekBarValue = Math.round(relativeValue * 100f);
		}
		return seekBarValue;
	}
	
	
	// returns a real life value relative to the minParsedValue and maxParsedValue defined and the size of the seekbar
	private int seekbarValueToRealValue(int seekbarValue) {
		// A bar shown "disabled" at its top gives the disabled value, as realValueToSeekBarValue
		// puts it and above at the top.
		if (visualyDisabledWhenMax && seekbarValue >= getMax()) {
			return AccelerometerDataAnalyzer.ACC_DISABLED_AXIS_SENSITIVITY_VALUE;
		}
		float delta = ((float)maxParsedValue) - ((float)minParsedValue);
		// Example: position 25 with min 0 and max 200 gives 50; uses 100 as scale while the bar
		// max is 99.
		float realValue = seekbarValue * delta / 100f;
		return Math.round(realValue) + minParsedValue;
	}
	
	
    public synchronized void setParsedProgress(int progress) {
    	super.setProgress(realValueToSeekBarValue(progress));
    }
    
    
	public synchronized void setParsedSecondaryProgress(int secondaryProgress) {
		setSecondaryProgress(realValueToSeekBarValue(secondaryProgress));
	}
	
	
	@Override
	public synchronized void setSecondaryProgress(int secondaryProgress) {
		// This condition allows to keep the secondary progress position high enough for a perriod of time when it turns low so it stays visible
		int periodToMaxSecondaryValue = 500;
		// A period of zero or less would apply every value at once.
		if (periodToMaxSecondaryValue > 0) {
			long now = System.currentTimeMillis();
			// Rises apply at once and restart the hold time; falls wait until 500 ms have passed
			// since the last rise.
			if (secondaryProgress > super.getSecondaryProgress()) {
				super.setSecondaryProgress(secondaryProgress);
				previousMaxSecondaryValueSetTime = now;
			} else if (now > previousMaxSecondaryValueSetTime + periodToMaxSecondaryValue) { // we use last secondary position set since last max value was reached
				// Falls arriving within the hold window are dropped, not queued.
				super.setSecondaryProgress(secondaryProgress);
			}			
		} else {		
			super.setSecondaryProgress(secondaryProgress);
		}
	}


	public synchronized int getParsedProgress() {
		return seekbarValueToRealValue(super.getProgress());
	}
	
	
	public synchronized int getParsedSecondaryProgress() {
		return seekbarValueToRealValue(super.getSecondaryProgress());
	}

	
	
	public int getParsedMinValue() {
		return minParsedValue;
	}
	public void setParsedMinValue(int minRealValue) {
		this.minParsedValue = minRealValue;
	}
	public int getParsedMaxValue() {
		return maxParsedValue;
	}
	public void setParsedMaxValue(int maxRealValue) {
		this.maxParsedValue = maxRealValue;
	}
	
	
}
