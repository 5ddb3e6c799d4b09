/*
 * Classifies the phone's position from one gravity sample and the proximity sensor as flat face
 * up, flat face down, in a pocket or in hand. getSituation queues each reading into a
 * StatesDatedPooler and returns that pool's getState rather than the raw reading.
 */
package com.quatavia.musicshaker.helper;

import com.quatavia.musicshaker.util.StatesDatedPooler;

public class EnvironmentHelper {

	private static final int MAX_GRAVITY = 10;

	public static final int LAID_DOWN_FACE_UP = 0;
	public static final int LAID_DOWN_FACE_DOWN = 1;
	public static final int POCKET = 2;
	public static final int IN_HAND = 3;
	private static final int UNKNOWN = -1;
	
	private static final double valueThreshold = 2;
	
	private final StatesDatedPooler situationPool = new StatesDatedPooler(20, 500);
	
	public int getSituation( double gravX, double gravY, double gravZ, boolean proximityCovered ) {	
		int res = UNKNOWN;
		
		// Flat means |X| and |Y| below 2 and |Z| within 2 of 10, so (0.4, -0.3, 9.8) is face up
		// and (0.4, -0.3, -9.8) is face down.
		if ( Math.abs (gravX) < valueThreshold && Math.abs (gravY) < valueThreshold && Math.abs (Math.abs (gravZ) - MAX_GRAVITY) < valueThreshold ) {
			// Z axis points to the sky
			if ( gravZ > 0 ) { 
				res = LAID_DOWN_FACE_UP; 
			} else {
				res =  LAID_DOWN_FACE_DOWN;  
			}
		}
		else {
		
			if ( proximityCovered ) {
				res =  POCKET;
			}
			else if ( !proximityCovered ) {
				res =  IN_HAND;
			}

		}
		situationPool.queue(res);
		return situationPool.getState();
		
	}


}
