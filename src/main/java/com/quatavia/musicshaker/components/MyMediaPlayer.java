package com.quatavia.musicshaker.components;

import android.media.MediaPlayer;

/**
 * Custom MediaPlayer allowing for protected access to crashy methods
 *
 */

public class MyMediaPlayer extends MediaPlayer {
	/**
	 * Exposes isPlaying from MediaPlayer in careful try/catch block
	 */
	@Override
	public boolean isPlaying() {
		boolean res = false;
		try {
			// Any exception from the player state is swallowed and reported as not playing.
			res = super.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

}
