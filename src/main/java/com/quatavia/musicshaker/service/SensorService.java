/*
 * Runs a started, sticky Android service that listens to the accelerometer, the proximity sensor
 * and a microphone sound meter, and feeds their raw readings into a SensorDataHelper. Callers use
 * the static loadSensorMode, which stores the mode id in preferences and starts the service with a
 * load action. onStartCommand then reads the saved id, and setSensorMode switches each sensor on
 * or off from that mode unless a buying popup is shown. Screen-off and screen-on actions also
 * arrive through onStartCommand, and a partial wake lock is held from onCreate to onDestroy.
 */
package com.quatavia.musicshaker.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.quatavia.musicshaker.helper.IabUtils;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorDataHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.util.MiscUtils;
import com.quatavia.musicshaker.vo.SensorMode;

public class SensorService extends Service implements SensorEventListener
{
	/**
	 * Action names are built on MusicPlayerService's canonical class name, so START_LOAD_PRESET is
	 * that name followed by ".START_LOAD_PRESET".
	 */
	private static final String BASE = MusicPlayerService.class.getCanonicalName();
	private static final String START_LOAD_PRESET = BASE + ".START_LOAD_PRESET";

	/**
	 * Handled by the receiver below, these toggle whether SensorDataHelper sends its intents, not
	 * whether the sensor listeners stay registered.
	 */
	public static final String DO_DISABLE_SENSORS_BROADCAST = "DO_DISABLE_SENSORS_BROADCAST";
	public static final String DO_ENABLE_SENSORS_BROADCAST = "DO_ENABLE_SENSORS_BROADCAST";

	/**
	 * Broadcast by this service for its start, its stop and each mode that is applied; the last
	 * one carries the mode id under IS_NEW_MODE_LOADED_MODE_ID_INTENT_KEY.
	 */
	public static final String IS_SENSOR_SERVICE_STOPPED = "IS_SENSOR_SERVICE_STOPPED";
	public static final String IS_SENSOR_SERVICE_STARTED = "IS_SENSOR_SERVICE_STARTED";
	public static final String IS_NEW_MODE_LOADED = "IS_NEW_MODE_LOADED";
	public static final String IS_NEW_MODE_LOADED_MODE_ID_INTENT_KEY = "IS_NEW_MODE_LOADED_MODE_ID_INTENT_KEY";

	private static final String EXTRA_NO_BUYING_POPUP = "EXTRA_NO_BUYING_POPUP";

	private SensorManager mSensorEventManager;
	private PowerManager.WakeLock mWakeLock;

	private final IBinder mBinder = new LocalBinder();

	private SensorDataHelper sensorDataHelper;

	private Sensor accSensor;
	private Sensor proximitySensor;

	private SoundMeter soundSensor;

	/**
	 * These registration flags make each enable and disable method a no-op when the sensor is
	 * already in the requested state.
	 */
	private boolean accelerometerEnabled = false;
	private boolean proximityEnabled = false;
	private boolean soundMeterEnabled = false;
	private boolean screenOn = true;

	/**
	 * These count events received while screenOn is false; accWhileScreenOffCount is checked and
	 * cleared on each screen-on action.
	 */
	private long accWhileScreenOffCount = 0;
	private long proxWhileScreenOffCount = 0;

	@Override
	public void onCreate()
	{
		Log.d("onCreate() " + this.toString());

		mSensorEventManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);

		// checking availability
		SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Sensor availability is written to the default preferences on every creation, and apply()
		// saves it asynchronously.
		PrefsHelper.updateSensorAvailability(prefEditor, mSensorEventManager);
		prefEditor.apply();

		super.onCreate();
		// keep the CPU running while sensors are listened to
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		String TAG = "SMP";
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		sensorDataHelper = new SensorDataHelper(this);

		// The lock is acquired once per service instance and released in onDestroy; the isHeld
		// check avoids a second acquire.
		if (mWakeLock != null && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(DO_DISABLE_SENSORS_BROADCAST);
		filter.addAction(DO_ENABLE_SENSORS_BROADCAST);
		// Only senders holding the internal broadcast permission reach this receiver; it is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);
	}

	public static void startService(Context ctxt)
	{
		// This starts the service by action string, unlike loadSensorMode and stopService, which
		// set the class.
		ctxt.startService(new Intent("com.quatavia.musicshaker.service.SensorService"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		Log.d("onStartCommand()");

		// This is sent on every start command, including screen and load actions, not only the
		// first.
		sendBroadcast(new Intent(IS_SENSOR_SERVICE_STARTED));

		long SCREEN_OFF_RECEIVER_DELAY = 750;
		if (intent != null)
		{
			String action = intent.getAction();
			if (action == null)
			{
				Log.e("intant action is null, is it normal ?");
			}
			else if (action.equals(START_LOAD_PRESET))
			{
				// The mode id comes from preferences, not from the intent; loadSensorMode stores
				// it before sending this action.
				setSensorMode(PrefsHelper.getSavedSensorModeId(this),
						intent.getBooleanExtra(EXTRA_NO_BUYING_POPUP, false));
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				screenOn = false;

				// restart the sensors shortly after the screen went off
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						restartSensors();
					}
				};

				new Handler().postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				screenOn = true;
				// The broadcast goes out only if the accelerometer was on yet delivered nothing
				// while the screen was off. For example, a count of 0 sends it, a count of 12 does
				// not.
				if (accelerometerEnabled && accWhileScreenOffCount == 0)
				{
					sendBroadcast(new Intent(MyIntentAction.IS_NO_ACC_WHILE_SCREEN_OFF));
				}
				accWhileScreenOffCount = 0;
			}
		}

		// START_STICKY has the system recreate the service after it is killed and call this method
		// with a null intent, which the check above handles.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is local: clients cast to LocalBinder and call getService for direct access, for
		// example to getSensorDataHelper.
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		Log.d("onDestroy()");
		sendBroadcast(new Intent(IS_SENSOR_SERVICE_STOPPED));
		unregisterReceiver(receiver);
		// Listeners are removed before the wake lock is released.
		disableAllSensors();
		mWakeLock.release();
		MiscUtils.trimCache(this);
		super.onDestroy();
	}


	private void disableAllSensors()
	{
		disableAccelerometer();
		disableProximity();
		disableSoundMeter();
	}

	private void enableSoundMeter()
	{
		// Pocket mode compat keeps the sound meter off; each enable builds a new SoundMeter.
		if (!soundMeterEnabled && !PrefsHelper.isPocketModeCompat(this))
		{
			soundSensor = new SoundMeter(this);
			soundSensor.start();
			soundMeterEnabled = true;
		}
	}

	private void disableSoundMeter()
	{
		if (soundMeterEnabled)
		{
			soundSensor.stop();
			soundMeterEnabled = false;
		}
	}

	private void enableAccelerometer()
	{
		if (!accelerometerEnabled)
		{
			Log.d("enableAccelerometer");
			accelerometerEnabled = true;
			accSensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Events from this registration arrive in onSensorChanged at the SENSOR_DELAY_GAME
			// rate.
			mSensorEventManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void disableAccelerometer()
	{
		if (accelerometerEnabled)
		{
			Log.d("disableAccelerometer");
			accelerometerEnabled = false;
			mSensorEventManager.unregisterListener(this, accSensor);
		}
	}

	private void enableProximity()
	{
		if (!proximityEnabled)
		{
			proximityEnabled = true;
			proximitySensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mSensorEventManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void disableProximity()
	{
		if (proximityEnabled)
		{
			proximityEnabled = false;
			mSensorEventManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
			mSensorEventManager.unregisterListener(this, proximitySensor);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			if (accelerometerEnabled)
			{
				// Without the sound meter, a fixed 35000 is passed. With it, getAmplitude gives
				// the peak since the last call, or -1 if the recorder could not start.
				int sound = 35000;
				if (soundMeterEnabled)
				{
					sound = soundSensor.getAmplitude();
				}
				sensorDataHelper.addRawAccValues(event.values, sound);

				if (!screenOn)
				{
					accWhileScreenOffCount++;
				}
			}
		}
		else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			// Only values[0], the distance, is used. No enabled flag is checked here; registration
			// alone decides whether these events arrive.
			sensorDataHelper.addRawProxValue(event.values[0]);
			if (!screenOn)
			{
				proxWhileScreenOffCount++;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The filter admits only these two actions.
			if (action.equals(DO_DISABLE_SENSORS_BROADCAST))
			{
				if (sensorDataHelper != null)
				{
					sensorDataHelper.setIntentBroadcastEnabled(false);
				}
			}
			else if (action.equals(DO_ENABLE_SENSORS_BROADCAST))
			{
				if (sensorDataHelper != null)
				{
					sensorDataHelper.setIntentBroadcastEnabled(true);
				}
			}
		}
	};

	public class LocalBinder extends Binder
	{
		public SensorService getService()
		{
			return SensorService.this;
		}
	}

	public static void stopService(Context ctxt)
	{
		// The stopped broadcast is sent here and again from onDestroy, so listeners may receive it
		// twice.
		ctxt.sendBroadcast(new Intent(IS_SENSOR_SERVICE_STOPPED));
		Intent stopSensorIntent = new Intent();
		stopSensorIntent.setClass(ctxt, SensorService.class);
		ctxt.stopService(stopSensorIntent);
	}

	public static void loadSensorMode(Context ctxt, int presetId, boolean noBuyingPopup)
	{
		// deferred until service start
		SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(ctxt);
		PrefsHelper.saveCurrentSensorModeId(editor, presetId);
		// commit() writes synchronously, so the id is stored before the service reads it on
		// START_LOAD_PRESET.
		editor.commit();

		// start sensor service with mode loading trigger
		Intent startSensorIntent = new Intent();
		startSensorIntent.setClass(ctxt, SensorService.class);
		startSensorIntent.setAction(START_LOAD_PRESET);
		startSensorIntent.putExtra(EXTRA_NO_BUYING_POPUP, noBuyingPopup);
		ctxt.startService(startSensorIntent);
	}

	public static void reloadSensorMode(Context ctxt)
	{
		// This reapplies the stored mode with the buying popup suppressed.
		loadSensorMode(ctxt, PrefsHelper.getSavedSensorModeId(ctxt), true);
	}

	public SensorDataHelper getSensorDataHelper()
	{
		return sensorDataHelper;
	}

	private void setSensorMode(int presetId, boolean noBuyingPopup)
	{
		SensorModeHelper helper = SensorModeHelper.getInstance(this);
		SensorMode preset = helper.getPresetByID(presetId);
		// The caller's choice, given with the loading intent, decides whether the buying popup
		// may show.
		sensorDataHelper.setSensorMode(preset);
		toggleSensorsFromPreset(preset, noBuyingPopup);
	}

	private void toggleSensorsFromPreset(SensorMode preset, boolean noBuyingPopup)
	{
		// When the popup is displayed, sensor states stay as they were and no IS_NEW_MODE_LOADED
		// broadcast is sent.
		boolean displayedPopup = IabUtils.displayBuyingPopup(this, noBuyingPopup, preset);
		if (!displayedPopup)
		{
			if (preset != null)
			{
				// enable sensor listening
				if (preset.isAccEnabled())
				{
					enableAccelerometer();
				}
				else
				{
					disableAccelerometer();
				}

				if (preset.isProxEnabled())
				{
					enableProximity();
				}
				else
				{
					disableProximity();
				}

				if (preset.isSoundEnabled())
				{
					enableSoundMeter();
				}
				else
				{
					disableSoundMeter();
				}
			}
			else
			{
				Log.e("preset not loaded yet");
				return;
			}

			// This is reached only when no popup showed and the preset is non-null.
			Intent intent = new Intent(IS_NEW_MODE_LOADED);
			intent.putExtra(IS_NEW_MODE_LOADED_MODE_ID_INTENT_KEY, preset.getId());
			sendBroadcast(intent);
		}
	}

	private void restartSensors()
	{
		// Only sensors that are on get re-registered, except proximity, which is also started
		// whenever auto sensor mode is on.
		if (accelerometerEnabled)
		{
			disableAccelerometer();
			enableAccelerometer();
		}

		if (proximityEnabled || PrefsHelper.isAutoSensorMode(this))
		{
			disableProximity();
			enableProximity();
		}

		if (soundMeterEnabled)
		{
			disableSoundMeter();
			enableSoundMeter();
		}
	}
}
