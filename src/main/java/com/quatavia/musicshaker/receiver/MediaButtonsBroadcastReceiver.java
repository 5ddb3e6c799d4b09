/*
 * Turns media-button broadcasts into player commands, but only while the headset-button preference
 * is on. The key event comes from the intent extra. The headset hook is acted on when it is
 * released: the press length chooses the click or the long-click action, which is dispatched
 * through IntentBroadcastHelper. Every other key acts on its down event. Play and pause keys go to
 * MusicPlayerService.postPauseUnpause. Stop, next and previous are sent as broadcasts. Volume keys
 * are only logged.
 */
package com.quatavia.musicshaker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.quatavia.musicshaker.SettingsConstants;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.intent.IntentBroadcastHelper;
import com.quatavia.musicshaker.intent.UserMappableAction;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;
import com.quatavia.musicshaker.util.Log;

public class MediaButtonsBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "MediaButtonsBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("HA!");
		
		// When this preference is off, every media key is ignored, play and pause included.
		boolean receiverActive = PrefsHelper.isUseHeadsetButton(context);
		if (receiverActive) {
			KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// A broadcast that carries no key event has nothing to dispatch.
			if (event == null) {
				return;
			}
			// The headset button does, once let go, the action its preference gives to a click,
			// or to a long click when held HEADSET_LONG_CLICK_MAX_DURATION ms or more.
			if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The press length is the up event's time minus its down time. For example, a
					// down time of 1000 and an event time of 1600 give 600 ms, which picks the
					// click action only if it is under the threshold.
					long held = event.getEventTime() - event.getDownTime();
					int actionId = held < SettingsConstants.HEADSET_LONG_CLICK_MAX_DURATION
							? PrefsHelper.getHeadsetBtnClickAction(context)
							: PrefsHelper.getHeadsetBtnLongClickAction(context);
					// the shake requester fires the action once, never as a repeat
					IntentBroadcastHelper.startIntentBroadcast(UserMappableAction.getActionById(actionId),
							context, IntentBroadcastHelper.SHAKE_REQUESTER);
				}
				// The hook's down event also ends here, so it never reaches the switch below.
				return;
			}
			// Other keys act on the down event only, so their up events are dropped.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {

				Log.d(event.getKeyCode()+":"+event.getFlags()+"("+event.getDownTime()+") ");

				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// All three play and pause keys take this same path, whichever of them was
					// pressed.
					MusicPlayerService.postPauseUnpause(context);
					break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop, next and previous are sent as plain broadcasts that carry only the
                    // action string, and whatever registered for that action does the work.
                    Intent intentStop = new Intent(MusicPlayerService.DO_PLAYBACK_STOP);
                    context.sendBroadcast(intentStop);
					break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Intent intentNext= new Intent(TracklistService.DO_PLAYBACK_NEXT);
                    context.sendBroadcast(intentNext);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Intent intentPrevious = new Intent(TracklistService.DO_PLAYBACK_PREVIOUS);
                    context.sendBroadcast(intentPrevious);
                    break;
                // The volume keys only log; this receiver never changes the volume.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Log.d("VUP");
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    Log.d("VDOWN");
                    break;
				

				}
			}
		
		}
	}

}
