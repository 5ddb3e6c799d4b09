/*
 * Tests the automatic sensor mode by feeding proximity and gravity readings through AppRun and
 * checking which sensor mode id ends up saved in the preferences. The helper lie holds one gravity
 * reading steady and then lets the app settle, so each step reaches a stable state before its
 * assertions. The helper loads counts started intents whose action ends with START_LOAD_PRESET.
 * The second test compares that count before and after to see how many times a mode was loaded.
 */
package com.quatavia.musicshaker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The automatic sensor mode: the mode follows how the phone lies. */
@RunWith(RobolectricTestRunner.class)
public class AutoSensorServiceTest {

    /** Gravity readings for long enough that the phone's position is sure. */
    private static void lie(AppRun app, float x, float y, float z) throws InterruptedException {
        // 25 readings 25 ms apart keep the same position for about 625 ms instead of sending one
        // burst.
        for (int i = 0; i < 25; i++) {
            app.sense(Sensor.TYPE_GRAVITY, x, y, z);
            AppRun.waitFor(25);
        }
        // AppHost.run advances the main looper in 50 ms steps and pumps posted work and service
        // stops, so the mode change finishes before callers assert.
        AppHost.run(300);
    }

    private static int loads(AppRun app) {
        int count = 0;
        // Robolectric keeps every started service intent for the application, so the count only
        // means something as a difference between two calls.
        for (Intent intent : shadowOf(app.activity.getApplication()).getAllStartedServices()) {
            // The null check skips intents without an action, such as those naming their component
            // explicitly.
            if (intent.getAction() != null && intent.getAction().endsWith("START_LOAD_PRESET")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void modeFollowsThePhonesPositionAndIsAnnounced() throws Exception {
        AppRun app = AppRun.startPlaying();
        AppHost.run(300);
        app.click(R.id.toggleAutoBtn);
        assertTrue(PrefsHelper.isAutoSensorMode(app.activity));
        assertNotNull(AppHost.service(AutoSensorService.class));

        // An uncovered reading of 5 comes first, so the following positions are judged with the
        // sensor free.
        app.sense(Sensor.TYPE_PROXIMITY, 5f);
        // in the hand: no sensor
        lie(app, 3f, 8f, 4f);
        assertEquals(SensorModeHelper.SENSOR_MODE_NOSENSOR_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        // laid down face up: wave over, announced (a toast stands in for speech until TTS is up)
        lie(app, 0.1f, 0.2f, 9.8f);
        // Nearly all of the 9.8 gravity lies on z, which is flat face up and switches to wave
        // over.
        assertEquals(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        assertEquals("Wave over mode", ShadowToast.getTextOfLatestToast());
        // in a pocket: covered, not flat
        app.sense(Sensor.TYPE_PROXIMITY, 0f);
        // The same tilted 3, 8, 4 position as in the hand, but after a covered reading of 0, gives
        // pocket instead of no sensor.
        lie(app, 3f, 8f, 4f);
        assertEquals(SensorModeHelper.SENSOR_MODE_POCKET_ID, PrefsHelper.getSavedSensorModeId(app.activity));

        app.click(R.id.toggleAutoBtn);
        assertNull(AppHost.service(AutoSensorService.class));
    }

    @Test
    public void withoutSpeechTheModeIsLoadedOnceNotOnEveryReading() throws Exception {
        AppRun app = new AppRun();
        // Speech is off before auto mode starts, so the test covers loading without an
        // announcement.
        PrefsHelper.getAPrefEditor(app.activity).putBoolean("tts_for_auto_sensor", false).apply();
        app.addAllTracks();
        app.click(R.id.nextBtn);
        AppHost.run(300);
        app.click(R.id.toggleAutoBtn);
        app.sense(Sensor.TYPE_PROXIMITY, 5f);
        // The baseline is taken after auto mode is on, so loads caused by starting it are left
        // out.
        int before = loads(app);
        lie(app, 0.1f, 0.2f, 9.8f);
        lie(app, 0.1f, 0.2f, 9.8f);
        assertEquals(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        // Two identical face-up runs add exactly one load, the one for the switch to wave over.
        assertEquals(before + 1, loads(app));
    }
}
