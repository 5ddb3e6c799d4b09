/*
 * Turns headset and media-button key presses into the app's own playback broadcasts. Each
 * recognised key is mapped to one action string and sent through the given context, and any other
 * key is ignored.
 */
package com.quatavia.musicshaker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

	public BluetoothBroadcastReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the press is acted on, so a single press and release sends one broadcast, not two.
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
			return;

		switch (keyEvent.getKeyCode()) {
			// All four play and pause style keys share the same toggle broadcast, so a plain
			// headset hook click behaves like play/pause.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				context.sendBroadcast(new Intent("do_play_pause_track"));
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				context.sendBroadcast(new Intent("do_next_track"));
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				context.sendBroadcast(new Intent(TracklistService.DO_PLAYBACK_PREVIOUS));
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				context.sendBroadcast(new Intent(MusicPlayerService.DO_PLAYBACK_STOP));
				break;
		}
	}
}
