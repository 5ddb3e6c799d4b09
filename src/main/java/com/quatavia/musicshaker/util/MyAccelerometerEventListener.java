/*
 * Callbacks for per-axis acceleration thresholds, where only Z passes sensitivity and accuracy.
 */
package com.quatavia.musicshaker.util;

public interface MyAccelerometerEventListener {
	public void onXTresholdReached();

	public void onYTresholdReached();

	public void onZTresholdReached(int currentSencitivity, int accuracy);
}
