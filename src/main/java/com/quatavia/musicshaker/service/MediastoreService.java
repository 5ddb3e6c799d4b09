/*
 * Watches the external audio table of the MediaStore and marks the application object as changed
 * whenever that table reports a change. The service registers one observer when it is created and
 * removes it when it is destroyed. The observer only raises a flag on the shared SensorMusicPlayer
 * instance, and it does no rescanning itself.
 */
package com.quatavia.musicshaker.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.quatavia.musicshaker.SensorMusicPlayer;

public class MediastoreService extends Service implements Runnable {

	private MusicObserver myMusicObserver;
	SensorMusicPlayer smp;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		smp = ((SensorMusicPlayer) getApplication());
		
			// The null check keeps this instance from registering a second observer for the same
			// URI.
			if (myMusicObserver == null){
				myMusicObserver = new MusicObserver(new Handler(), smp);
				
				
				// With notifyForDescendants set to false, only change notifications on this exact
				// URI reach the observer.
				smp.getApplicationContext().getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, myMusicObserver);
				
			}
	}


	@Override
	public void onDestroy() {
		smp.getApplicationContext().getContentResolver().unregisterContentObserver(myMusicObserver);
		super.onDestroy();
	}

	@Override
	public void run() {
		
	}
	
	public static class MusicObserver extends ContentObserver{

		SensorMusicPlayer smp;
		public MusicObserver(Handler h, SensorMusicPlayer smp) {
			super(h);
			this.smp = smp;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The flag is set on every change, including self-changes.
			smp.setMediastoreChanged(true);
		}
		
	}
}
