/*
 * Returns the first pooled value once initialized with zero total amplitude, otherwise -1.
 */
package com.quatavia.musicshaker.util;

public class StatesDatedPooler extends DatedPooler {

	public StatesDatedPooler(int listSize, int timespan) {
		super(listSize, timespan);
	}

	public int getState(){
		return super.isInitialized()&&super.getTotalAmplitude()==0?super.get(0):-1;
	}

}
