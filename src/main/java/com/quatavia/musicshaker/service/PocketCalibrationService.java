/*
 * Runs a single pocket-mode calibration. On start it hands a listener to the shared
 * SensorDataHelper. When that listener reports an acceleration threshold and a sound level, it
 * saves both to the default shared preferences, posts a sound and vibration notification, then
 * resets and reloads preset 2, ends calibration and stops the service. A "stop calibration"
 * broadcast stops the service early, and onDestroy unregisters that broadcast receiver.
 */
package com.quatavia.musicshaker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavia.musicshaker.MusicShaker;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorDataHelper;
import com.quatavia.musicshaker.util.CalibrationEventListener;

public class PocketCalibrationService extends Service{
	
	private static final int SOUND_NOTIFICATION_ID = 0;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// This string must match the action added to the filter in onStart, or the early stop
			// never fires.
			if (action.equals("stop calibration")) {
				try {
					PocketCalibrationService.this.stopSelf();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate(){
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy(){
		try {
			// The receiver is registered only in onStart, so the call is wrapped to survive a
			// destroy that comes before any start.
			this.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId){

		super.onStart(intent, startId);
		
		SensorMusicPlayer smp = (SensorMusicPlayer) getApplication();
		final SensorDataHelper sensorDataHelper = smp.getSensorDataHelper();
		// One editor is shared with the listener below, and its writes persist only at the commit
		// inside the callback.
		final SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
		
		final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);		
		final Notification notification = new Notification();

		Intent notificationIntent = new Intent(this, MusicShaker.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0 , notificationIntent, 0); 
		// The notification carries no title or text and serves only to play the default sound and
		// the vibration, while a tap reopens MusicShaker.
		notification.setLatestEventInfo(getApplicationContext(),"","", contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND;	
		// Durations in milliseconds alternate off and on: wait 0, buzz 200, pause 100, buzz 100,
		// then a final 500 off.
		notification.vibrate = new long []{0,200,100,100,500}; 

		
		sensorDataHelper.setListenerForPocketCalibration(new CalibrationEventListener() {		
			
			// The steps run in a fixed order: preferences are committed first, then the user is
			// alerted, then preset 2 is reset and loaded with broadcasts re-enabled, and last
			// calibration and the service are stopped.
			public void onCalibrationSet(int accThreshold, int soundLevel) {
				Log.d("", accThreshold + ":" + soundLevel);
				PrefsHelper.setModePocketAccSensitivity(prefEditor, accThreshold);
				PrefsHelper.setModePocketSoundSensitivity(prefEditor, soundLevel);
				prefEditor.commit();
				nm.notify(SOUND_NOTIFICATION_ID, notification);
	    		((SensorMusicPlayer) getApplication()).setCalibrationJustDone(true);
	   			((SensorMusicPlayer) getApplication()).getPresetHelper().resetPreset(2);				

	    		sensorDataHelper.setIntentBroadcastEnabled(true);	    		
				sensorDataHelper.loadPreset(2, true);
				sensorDataHelper.stopCalibration();
				stopSelf();
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("stop calibration");
		this.registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		    
		return super.onUnbind(intent);
	}
}
