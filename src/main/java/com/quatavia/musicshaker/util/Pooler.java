package com.quatavia.musicshaker.util;

import java.util.Vector;

/**
 * Fixed-size FIFO buffer of int values
 */
class Pooler {
	
	/**
	 * Sentinel for "no value": it is never stored by queue, and it is what getAverage returns when
	 * the pool is not full.
	 */
	private static final int INVALID_VALUE = -9999;
	
	private final Vector<Integer> values;
	private int size;
	
	/** Counts the number of inserted values. It is used to detect readiness of the object */
	private int insertions = 0;
	/**
	 * Creates a pooler holding at least 2 values
	 */
	Pooler(int poolSize) {
		if (poolSize < 2) {
			poolSize = 2;
		}
		this.size = poolSize;
		this.values = new Vector<Integer>(poolSize);
	}
	
	/**
	 * Returns the number of values currently held, not the configured capacity.
	 */
	int getSize() {
		return this.values.size();
	}
	

	void updateSize(int newSize) {
		if (newSize < 2) {
			newSize = 2;
		}
		this.size = newSize;
		while (this.values.size() > this.size) {
			this.values.remove(0);
		}
	}
	
	/**
	 * Queue value and return removed value if size is overflowing
	 */
	int queue(int value) {
		this.insertions++;
		int res = INVALID_VALUE;
		// Values beyond capacity drop the oldest; only one value is removed per call, so a shrink
		// goes through updateSize.
		if (this.size != 0) {
			if (value != INVALID_VALUE) {
				this.values.add(value);
			}
			if (this.values.size() > this.size) {
				res = this.values.remove(0);
			}
		}
		return res;
	}
	

	/**
	 * Return the extremes (min and max) found in the pooler, or null if it is not full
	 */
	public int[] getExtremes() {
		int[] res = null;

		try {
			// Only a full pool gives extremes, so amplitudes read as 0 while it refills after
			// reset().
			if (this.values.size() >= this.size) {
				
				int min = this.values.get(0);
				int max = this.values.get(0);
				int current = 0;
				for (int i = 1; i < this.values.size(); i++) {
					try {
						current = this.values.get(i);
					} catch (Exception e) {
						break;
					}
					
					// The else-if is correct because min and max start equal at the first value.
					if (current > max) {
						max = current;
					} else if (current < min) {
						min = current;
					}
				}
				res = new int[] {min, max};
			}
		} catch (Exception e) {
			android.util.Log.e("Pooler",e.getMessage());
		}
		return res;
	}
	
	/**
	 * return the difference between the maximal and the minimal value
	 */
	public int getTotalAmplitude() {
		int res = 0;
		int[] minMax = this.getExtremes();
		if (minMax != null) {
			res = Math.abs(minMax[1] - minMax[0]);
		}
		return res;
	}
	
	/**
	 * Return the distance between the neutral value and the minimum
	 */
	int getNegativeAmplitude(int[] extremes, int average) {
		if (extremes == null || average == INVALID_VALUE) {
			return 0;
		}
		return Math.abs(average - extremes[0]);
	}
	
	/**
	 * Return the distance between the neutral value and the maximum
	 */
	int getPositiveAmplitude(int[] extremes, int average) {
		if (extremes == null || average == INVALID_VALUE) {
			return 0;
		}
		return Math.abs(average - extremes[1]);
	}
	

	/**
	 * return the largest amplitude from the neutral value
	 */
	public int getHighestAmplitudeFromNeutral(int average) {
		if (average == INVALID_VALUE) {
			return 0;
		}
		int [] extremes = this.getExtremes();
		
		int positive = getPositiveAmplitude(extremes, average);
		int negative = getNegativeAmplitude(extremes, average);
		return Math.max(positive, negative);
	}

	int getAverage() {
		int res = INVALID_VALUE;
		
		if (this.size != 0 && this.values.size() >= this.size) {
			int sum = 0;
			// Sums the first size values; get falls back to getAverage on a bad index, which could
			// recurse.
			for (int i = 0; i < this.size; i++) {
				sum += get(i);
			}
			res = sum / this.size;
		}
		
		return res;
	}
	

	/**
	 * Return the value at requested position, or the average if it can't be read
	 */
	int get(int i) {
		int res;
		try {
			res = this.values.get(i);
		} catch (Exception e) {
			Log.e(e.getMessage());
			res = getAverage();
		}
		return res;
	}

	public void reset() {
		this.values.clear();
		this.insertions = 0;
	}
	
	@Override
	public String toString() {
		return this.values.elements().toString();
	}

	boolean isInitialized() {
		return this.insertions >= this.size;
	}

	
}
