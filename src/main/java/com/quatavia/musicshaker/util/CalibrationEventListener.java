/*
 * Receives a calibration result as a height and a left margin.
 */
package com.quatavia.musicshaker.util;

public interface CalibrationEventListener {
	public abstract void onCalibrationSet(int height, int marginLeft);
}
