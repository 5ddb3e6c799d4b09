package com.quatavia.musicshaker.util;

import java.util.Date;
import java.util.Vector;

/**
 * Pooler that puts additional information such as the insertion date, it help to keep in this
 * buffer only fresh values
 */
public class DatedPooler extends Pooler {

	/** target duration of the pool in ms */
	private int duration;

	/** Stored dates */
	private final Vector<Long> dates;
	
	/**
	 * Creates a pooler of the given size that adapts its size to cover the given duration in ms
	 */
	public DatedPooler(int poolSize, int duration) {
		// The base pool may start at the given size, but it grows or shrinks so its dates cover
		// roughly the target duration.
		super(poolSize);
		this.dates = new Vector<Long>(poolSize);
		this.duration = duration;
	}

	@Override
	public int queue(int value) {
		Long now = new Date().getTime();
		
		int res = super.queue(value);
		
		// keep one date per pooled value
		int poolerSize = super.getSize();
		// Dates are trimmed to the pooled value count, so dates.get(i) lines up with the values.
		this.dates.add(now);
		
		while (this.dates.size() > poolerSize) {
			this.dates.remove(0);
		}
		
		if (poolerSize > 1) {
			
			// if actual duration is too long we reduce the size of the pooler, so that it has 
			// to be refilled faster
			Long realDuration = this.dates.get(poolerSize - 1) - this.dates.get(0);
			// A 10% band per slot: with duration 300 and 10 values, sizes shrink above 330 ms and
			// grow below 270 ms, one step per call.
			if (realDuration > this.duration + (this.duration/poolerSize)) {
				super.updateSize(poolerSize-1);
			} else if (realDuration < this.duration - (this.duration/poolerSize)) {
				super.updateSize(poolerSize+1);
			}
		}
		
		
		return res;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
}
