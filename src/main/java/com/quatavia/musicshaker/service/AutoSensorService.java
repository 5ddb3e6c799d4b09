/*
 * Switches the sensor mode automatically from how the device is lying or held. Proximity readings
 * feed a ProximityDataAnalyzer. Each gravity reading, rounded and combined with the analyzer's
 * covered status, goes to EnvironmentHelper, which returns a situation. That situation maps to a
 * mode id, which is loaded through SensorService.loadSensorMode when it differs from
 * previousSensorMode. An internal receiver listens to SensorService: a mode-loaded broadcast
 * records the mode and announces it by speech or toast, and the started and stopped broadcasts
 * resume or pause sensor listening. setAutoSensorMode starts or stops this service and stores the
 * preference.
 */
package com.quatavia.musicshaker.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.SensorMusicPlayer;
import com.quatavia.musicshaker.helper.EnvironmentHelper;
import com.quatavia.musicshaker.helper.PaidFeaturesHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.helper.ToastHelper;
import com.quatavia.musicshaker.intent.MyIntentAction;
import com.quatavia.musicshaker.intent.MyIntents;
import com.quatavia.musicshaker.util.Log;
import com.quatavia.musicshaker.util.ProximityDataAnalyzer;
import com.quatavia.musicshaker.util.TTSchecker;

import java.util.HashMap;

@SuppressLint("NewApi")
public class AutoSensorService extends Service implements SensorEventListener {

    private static final String tag = "AutoSensorService";

    private Sensor proximitySensor;
	private SensorManager mSensorEventManager;
	private Sensor gravitySensor;
	/**
	 * smp is the shared player instance: it supplies the audio manager and is the target of the
	 * mode loads and of the proximity analyzer.
	 */
	private SensorMusicPlayer smp;

    private EnvironmentHelper environmentHelper;//TODO singleton?
	/**
	 * It starts at -1, and the receiver only accepts ids of 0 or more, so the first mode computed
	 * always differs and is loaded.
	 */
	private int previousSensorMode = -1;
    private ToastHelper toastHelper;
    /**
     * Collects the proximity readings; a status of 1 is read as covered.
     */
    private ProximityDataAnalyzer proxAnalyzer;

    /* for TTS */
    private TextToSpeech tts;
    /**
     * Routes speech to the music stream under a fixed utterance id, so the completion listener can
     * release audio focus.
     */
    private HashMap<String, String> ttsParams;
    public static final int MY_TTS_DATA_CHECK_CODE = 22;
    /* for TTS */

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (SensorService.IS_NEW_MODE_LOADED.equals(action)) {

	            // A missing extra yields -1, which the next check drops.
	            int newSensorModeId = intent.getIntExtra(SensorService.IS_NEW_MODE_LOADED_MODE_ID_INTENT_KEY,-1);
	            if (newSensorModeId >= 0) {
	                if (newSensorModeId != previousSensorMode) {
	                    // This is the only write to previousSensorMode, and onSensorChanged
	                    // compares against it to decide whether to load.
	                    previousSensorMode = newSensorModeId; // mandatory
	                    if (PrefsHelper.isTTS4AutoSensor(context)) {
	                        /* Text to speech */
	                        Resources res = getResources();
	                        // The announced name is the preset's label resource for the new mode
	                        // id.
	                        String sensorModeName = res.getString(SensorModeHelper.getInstance(AutoSensorService.this).getPresetByID(newSensorModeId).getLabelID());
	                        String speech;
	                        // The no-sensor mode is announced by its label alone; every other mode goes through
	                        // the format string.
	                        if (newSensorModeId == SensorModeHelper.SENSOR_MODE_NOSENSOR_ID) {
	                            speech = sensorModeName;
	                        } else {
	                            speech = String.format(res.getString(R.string.tts_mode_loaded_format_string), sensorModeName);
	                        }
	                        // While tts is null, whether it is still starting, voice data is
	                        // missing or the preference was off at creation, the text is toasted
	                        // instead.
	                        if (tts != null) {//TODO we should be able to refactor this
	                            try {
	                                // Transient ducking focus lowers the music rather than
	                                // stopping it. QUEUE_FLUSH cuts off any earlier announcement,
	                                // so only the latest mode is heard.
	                                AudioManager am = (AudioManager) smp.getSystemService(Context.AUDIO_SERVICE);
	                                am.requestAudioFocus(audioFocus, AudioManager.STREAM_MUSIC,
	                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	                                tts.speak(speech, TextToSpeech.QUEUE_FLUSH, ttsParams);
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }

	                        } else {
	                            toastHelper.toastIt(speech);
	                        }
	                    }
	                }
	            }

	        }
	        else if (SensorService.IS_SENSOR_SERVICE_STARTED.equals(action)) {
	            // These two broadcasts pause and resume listening while the service itself stays
	            // alive.
	            startSensorListening();
	        }
	        else if (SensorService.IS_SENSOR_SERVICE_STOPPED.equals(action)) {
	            stopSensorListening();
	        }
	    }
	};

    @Override
    public IBinder onBind(Intent intent) {
        // we do not need the IBinder
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("AutoSensorService onCreate()");
        smp = SensorMusicPlayer.getInstance();
        // Text-to-speech starts asynchronously; tts stays null until the checker reports OK.
        initTTS();

        mSensorEventManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        gravitySensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        proximitySensor = mSensorEventManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The analyzer is built with smp, so smp has to be set first.
        proxAnalyzer = new ProximityDataAnalyzer(smp);
        environmentHelper = new EnvironmentHelper();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SensorService.IS_NEW_MODE_LOADED);
        intentFilter.addAction(SensorService.IS_SENSOR_SERVICE_STARTED);
        intentFilter.addAction(SensorService.IS_SENSOR_SERVICE_STOPPED);
        // The permission limits this receiver to senders that hold the internal broadcast
        // permission.
        registerReceiver(receiver, intentFilter, MyIntents.INTERNAL_BROADCAST_PERMISSION, null);

        startSensorListening();

        toastHelper = new ToastHelper(this);

        ttsParams=new HashMap<String, String>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // A speech engine calls the utterance-completed listener only for utterances that have an
        // id, so this fixed id is what lets the focus be released.
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "4576");

    }

    private void startSensorListening() {
        Log.d("start SensorListening()");
        // Both sensors share this listener, and onSensorChanged branches on the sensor type.
        mSensorEventManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorEventManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void stopSensorListening() {
        Log.d("stop SensorListening()");
        mSensorEventManager.unregisterListener(this, gravitySensor);
        mSensorEventManager.unregisterListener(this, proximitySensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // onDestroy nulls environmentHelper, so events that arrive after teardown are ignored.
        if (environmentHelper != null) {
            if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                //FIXME use the rotation matrix instead via some helper class

    		    /* round values */
                double xValue = Math.round(event.values[0] * 100) / 100.0;
                // Each axis is rounded to two decimals, for example 9.8066 × 100 = 980.66, rounded
                // to 981, then / 100.0 = 9.81.
                double yValue = Math.round(event.values[1] * 100) / 100.0;
                double zValue = Math.round(event.values[2] * 100) / 100.0;


                boolean isProxCovered;
                // Any analyzer status other than 1 counts as uncovered.
                if (proxAnalyzer.getStatus() == 1) {
                    isProxCovered = true;
                }
                else {
                    isProxCovered = false;
                }

                // Starting from the saved mode means any situation that does not force a mode
                // falls back to the user's choice.
                int newSensorModeId = PrefsHelper.getSavedSensorModeId(this);

                int environmentSituation = environmentHelper.getSituation(xValue, yValue, zValue, isProxCovered);

                // map the detected situation to a sensor mode id
                switch (environmentSituation) {
                    // -1 means no situation was decided, so nothing is loaded for this reading.
                    case -1:
                        return;
                    // Face up gives wave over only while proximity is uncovered, and face down gives
                    // hammer only while covered; otherwise the saved mode stays.
                    case EnvironmentHelper.LAID_DOWN_FACE_UP:
                        if (! isProxCovered)
                            newSensorModeId = SensorModeHelper.SENSOR_MODE_WAVEOVER_ID;
                        break;
                    case EnvironmentHelper.LAID_DOWN_FACE_DOWN:
                        if (isProxCovered)
                            newSensorModeId = SensorModeHelper.SENSOR_MODE_HAMMER_ID;
                        break;
                    case EnvironmentHelper.POCKET:
                        newSensorModeId = SensorModeHelper.SENSOR_MODE_POCKET_ID;
                        break;
                    case EnvironmentHelper.IN_HAND:
                        newSensorModeId = SensorModeHelper.SENSOR_MODE_NOSENSOR_ID;
                        break;
                    // Other situations keep the saved mode.
                    default:
                }
                // we don't want to reload the mode we are already listening.
                if (previousSensorMode != newSensorModeId) {
                    // previousSensorMode changes only when the mode-loaded broadcast comes back,
                    // so until then each gravity event repeats this load request.
                    SensorService.loadSensorMode(smp, newSensorModeId, true); // we load
                }
            }
            else if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Only the first value, the distance, is passed on; the gravity branch reads the
                // resulting covered status.
                proxAnalyzer.addValues(event.values[0]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //ignore this
    }

    @Override
    public void onDestroy() {
        Log.d("AutoSensorService onDestroy()");
        // Listening stops before the helper is nulled and the receiver unregistered, so no sensor
        // callback finds a half torn-down service.
        stopSensorListening();
        environmentHelper = null;
        unregisterReceiver(receiver);
        super.onDestroy();
    }

	private void initTTS() {
		// The preference is checked only here at creation; if it is turned on later, tts stays
		// null and announcements are toasted.
		if (this.tts == null && PrefsHelper.isTTS4AutoSensor(this)) {
            TTSchecker.StatusLisetener l = new TTSchecker.StatusLisetener() {
				
				@Override
				public void onStatusChecked(int status, TextToSpeech tts) {
					// status values are the ones reported by TTSchecker
					switch (status) {
					case TTSchecker.EVERYTHING_OK:
						// Only a successful check stores the engine, and the completion listener
						// releases focus after each utterance.
						AutoSensorService.this.tts = tts;
						tts.setOnUtteranceCompletedListener(ttsOnUtteranceCompletedListener);
						break;
					case TTSchecker.DATA_MISSING:
						// Missing data asks for voice data to be installed through a broadcast instead
						// of opening any screen from the service.
						sendBroadcast(new Intent(MyIntentAction.DO_ASK_FOR_TTS_INSTALL));
						break;

					default:
						// Any other status leaves tts null, so announcements fall back to toasts.
						break;
					}
				}
			};
			
			// The checker is built only for its callback, and no reference to it is kept.
			new TTSchecker(this, l);
		}
	}


    private final TextToSpeech.OnUtteranceCompletedListener ttsOnUtteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
			
			@Override
			public void onUtteranceCompleted(String feedback) {
				// The audio manager comes from smp, the same one used to request focus.
				AudioManager am = (AudioManager) smp.getSystemService(Context.AUDIO_SERVICE);
				if (am != null) { //TODO refactor into TTSchecker?
					am.abandonAudioFocus(audioFocus);
				}
			}
		};

	private final AudioManager.OnAudioFocusChangeListener audioFocus = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; the service does not react to losing focus.
            Log.d( "onAudioFocusChange(" + focusChange + ")");
        }
    };


    /**
     * Returns true only when the preference was changed: disabling always succeeds, and enabling
     * succeeds only when the main sensor modes are available.
     */
    public static boolean setAutoSensorMode(final Context ctxt, final boolean toEnable) {
        boolean changed = false;

        SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(ctxt);
        PrefsHelper.isAutoSensorMode(ctxt);
        Intent intent = new Intent();
        intent.setClass(ctxt, AutoSensorService.class);
        if(!toEnable) {
            // Disabling stops the service and stores false without checking any purchase.
            ctxt.stopService(intent);
            PrefsHelper.setAutoSensorMode(editor, toEnable);
            changed = true;
        }
        else {
            // When the check fails, a popup lists each mode that was not bought, nothing is stored
            // and the result is false.
            if (!PaidFeaturesHelper.isMainSensorModeAvailable(ctxt)) {
                /* We cannot AUTO unless we got the 3 sensor modes available */
                Resources res = ctxt.getResources();
                String msg = res.getString(R.string.autosensor_needs_all_sensor_mode);
                SensorModeHelper smh = SensorModeHelper.getInstance(ctxt);

                // For example, with only hammer missing, the message is the intro text, then "\n-
                // " with the hammer label, then a newline and the end text.
                if (! PaidFeaturesHelper.isWaveOverBought(ctxt))
                    msg += "\n- " + res.getString(smh.getPresetByID(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID).getLabelID());
                if (! PaidFeaturesHelper.isHammerBought(ctxt))
                    msg += "\n- " + res.getString(smh.getPresetByID(SensorModeHelper.SENSOR_MODE_HAMMER_ID).getLabelID());
                if (! PaidFeaturesHelper.isPocketBought(ctxt))
                    msg += "\n- " + res.getString(smh.getPresetByID(SensorModeHelper.SENSOR_MODE_POCKET_ID).getLabelID());

                msg += "\n" + res.getString(R.string.autosensor_needs_all_sensor_mode_end);
                MyIntents.popupMessage(ctxt, msg);
            }
            else {
                ctxt.startService(intent);
                PrefsHelper.setAutoSensorMode(editor, toEnable);
                changed = true;
            }
        }

        // The editor is committed only on a change; otherwise its edits are never written.
        if (changed)
            editor.commit();

        return changed;
    }

}
