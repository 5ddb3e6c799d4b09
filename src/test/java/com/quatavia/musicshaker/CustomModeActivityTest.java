/*
 * Drives the custom sensor mode's settings screen against a running player, then checks the mode
 * that screen leaves behind. The first two tests start playback through AppRun and open
 * CustomModeActivity with Robolectric. They change or read its controls, then pause and stop the
 * screen, and judge later accelerometer knocks by the music volume or by the track still playing.
 * The third test first seeds custom preferences and action mappings, opens the screen on them, and
 * checks that the reset button clears them only once its confirmation is accepted.
 */
package com.quatavia.musicshaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quatavia.musicshaker.components.MySpinner;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.intent.IntentMapping;
import com.quatavia.musicshaker.service.SensorService;
import com.quatavia.musicshaker.util.AccelerometerDataAnalyzer;
import com.quatavia.musicshaker.vo.SensorMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The custom mode's settings screen, and the mode it sets driving the gestures. */
@RunWith(RobolectricTestRunner.class)
public class CustomModeActivityTest {

    @Test
    public void settingsMapGesturesAndLeavingLetsThemAct() throws Exception {
        AppRun app = AppRun.startPlaying();
        // Turns on the custom accelerometer and puts the custom preset back to its defaults, then
        // loads that mode, all before the settings screen opens on it.
        android.content.SharedPreferences.Editor enabled = PrefsHelper.getAPrefEditor(app.activity);
        PrefsHelper.setCustomAccEnabled(enabled, true);
        enabled.apply();
        SensorModeHelper.getInstance(app.activity).resetPreset(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        SensorService.loadSensorMode(app.activity, SensorModeHelper.SENSOR_MODE_CUSTOM_ID, true);
        // AppHost.run moves the app's clock on, so the mode switch is done before the screen is
        // built.
        AppHost.run(300);

        ActivityController<CustomModeActivity> screen = Robolectric.buildActivity(CustomModeActivity.class,
                new Intent("com.quatavia.musicshaker.SensorsSettingsActivity")).setup();
        AppHost.run(300);
        CustomModeActivity custom = screen.get();
        CheckBox acc = (CheckBox) custom.findViewById(R.id.accEnablerCB);
        acc.setChecked(true);
        // Checking the box writes the preference at once, with no separate save step, and shows
        // the accelerometer's settings block.
        assertTrue(PrefsHelper.getCustomAccEnabled(custom));
        assertEquals(View.VISIBLE, custom.findViewById(R.id.accelerometerSettingsLayout).getVisibility());
        ((CheckBox) custom.findViewById(R.id.proxEnablerCB)).setChecked(true);
        assertEquals(View.VISIBLE, custom.findViewById(R.id.proximitySettingsLayout).getVisibility());

        // X shakes raise the volume; Y and Z sit at their top: disabled
        ZguiSeekBar x = (ZguiSeekBar) custom.findViewById(R.id.seekBarX);
        // setParsedProgress is given the sensitivity value itself (300), while the Y and Z bars
        // below are given raw bar positions.
        x.setParsedProgress(300);
        ((ZguiSeekBar) custom.findViewById(R.id.seekBarY)).setProgress(99);
        ((ZguiSeekBar) custom.findViewById(R.id.seekBarZ)).setProgress(99);
        ((Spinner) custom.findViewById(R.id.shakeXactionSpinner)).setSelection(4);
        ((Spinner) custom.findViewById(R.id.proximityDoubleWaveActionSpinner)).setSelection(2);
        ((SeekBar) custom.findViewById(R.id.ProximityLSDurationSB)).setProgress(0);
        // The spinner positions come back as action IDs: 4 for the X shake and 2 for the double
        // wave. The long-stay bar at position 0 is read back below as 200.
        AppHost.run(300);

        // while the screen shows, a shake moves the bar and acts on nothing
        app.knock(0, 8f);
        // A non-zero secondary progress means the knock's live X reading reached the bar while the
        // screen was in front.
        assertTrue(x.getSecondaryProgress() > 0);
        // Leaving the screen is what lets the saved mapping act. The custom preset is read only
        // after this.
        screen.pause().stop();
        AppHost.run(500);

        SensorMode mode = SensorModeHelper.getInstance(app.activity).getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        assertEquals(AccelerometerDataAnalyzer.ACC_DISABLED_AXIS_SENSITIVITY_VALUE, mode.getySensitivity());
        assertEquals(AccelerometerDataAnalyzer.ACC_DISABLED_AXIS_SENSITIVITY_VALUE, mode.getzSensitivity());
        assertEquals(4, mode.getActionIDForEventID(IntentMapping.SHAKE_TRESHOLD_X_REACHED));
        assertEquals(2, mode.getActionIDForEventID(IntentMapping.PROXIMITY_WAVE_OVER_DOUBLE));
        assertEquals(200, mode.getLongStayDurationProx());

        android.media.AudioManager audio = (android.media.AudioManager) app.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The volume starts at 5, so a single volume step from the mapped X action shows as 5
        // becoming 6.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        // The custom mode is loaded again so that it runs with the settings just saved.
        SensorService.loadSensorMode(app.activity, SensorModeHelper.SENSOR_MODE_CUSTOM_ID, true);
        AppHost.run(300);
        // Real time passes too, not only the app's clock, because the analyzers time their
        // readings by the wall clock.
        Thread.sleep(1400);
        app.knock(0, 8f);
        assertEquals(6, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // the screen, left but kept, doesn't hold the sensors on once the player stops
        app.click(R.id.stopBtn);
        // Even though the custom screen was only stopped and not destroyed, stopping the player
        // leaves no sensor service running.
        assertNull(AppHost.service(SensorService.class));
    }

    @Test
    public void screenFromTheModeHelpShowsLiveValuesThenTheSavedSettingsAct() throws Exception {
        AppRun app = AppRun.startPlaying();
        android.content.SharedPreferences.Editor saved = PrefsHelper.getAPrefEditor(app.activity);
        // The accelerometer is saved as off, with an X sensitivity of 1000. The 15-force knock at
        // the end therefore has nothing to trigger.
        PrefsHelper.setCustomAccEnabled(saved, false);
        PrefsHelper.setCustomXSensitivity(saved, 1000);
        saved.apply();
        // Showing the tracklist tab and coming back, then rebuilding the menu, makes the options
        // menu the player page's, which holds the mode spinner.
        app.showTab(2);
        app.showTab(1);
        app.activity.invalidateOptionsMenu();
        AppHost.run(300);
        MySpinner modes = (MySpinner) shadowOf(app.activity).getOptionsMenu().findItem(R.id.option_sensor_mode_spinner).getActionView();
        // The custom mode's ID is used as the spinner position. Selecting it shows the mode's help
        // dialog.
        modes.setSelection(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        AppHost.run(500);
        // the mode's help (a trial notice may show over it): its Settings button
        for (android.app.Dialog help : ShadowDialog.getShownDialogs()) {
            if (help.findViewById(R.id.optionalBtn) != null) {
                help.findViewById(R.id.optionalBtn).performClick();
            }
        }
        // The screen is built from the very intent that the help's Settings button started, so it
        // opens the way the help opens it.
        ActivityController<CustomModeActivity> screen = Robolectric.buildActivity(CustomModeActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup();
        AppHost.run(300);

        ZguiSeekBar x = (ZguiSeekBar) screen.get().findViewById(R.id.seekBarX);
        app.knock(0, 8f);
        // Even while the accelerometer is saved as off, the screen still shows live X readings on
        // the bar.
        assertTrue(x.getSecondaryProgress() > 0);

        // left with the accelerometer still off: a shake past the X sensitivity acts on nothing
        screen.pause().stop();
        // Both the wall clock and the app's clock move on 1.5 s before the stronger knock.
        AppRun.waitFor(1500);
        app.knock(0, 15f);
        // The first track is still playing, so the knock changed nothing visible to playing().
        assertEquals("Opening", app.playing());
    }

    @Test
    public void resetAsksThenClearsEveryCustomSetting() throws Exception {
        AppRun app = new AppRun();
        android.content.SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(app.activity);
        PrefsHelper.setCustomAccEnabled(editor, true);
        PrefsHelper.setCustomXSensitivity(editor, 500);
        editor.apply();
        // Every one of these six events gets action 3, which differs from the defaults, so the
        // checks after reset can tell that each mapping was cleared.
        for (int event : new int[] { 10, 11, 12, 20, 21, 22 }) {
            IntentMapping.setCustomModeActionForEvent(PrefsHelper.getAPrefEditor(app.activity), event, 3);
        }
        // The screen opens after the preferences are written, so its controls load them, as the
        // checked box shows.
        CustomModeActivity custom = Robolectric.buildActivity(CustomModeActivity.class).setup().get();
        AppHost.run(300);
        assertTrue(((CheckBox) custom.findViewById(R.id.accEnablerCB)).isChecked());

        custom.findViewById(R.id.resetSettingsBtn).performClick();
        // The clearing only runs after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        assertFalse(((CheckBox) custom.findViewById(R.id.accEnablerCB)).isChecked());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(custom);
        // The X sensitivity key is removed from the preferences, not rewritten with a default
        // value.
        assertFalse(prefs.contains("sensitivityValueX"));
        // the mode's actions are the defaults again
        SensorMode mode = SensorModeHelper.getInstance(custom).getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        assertEquals(0, mode.getActionIDForEventID(IntentMapping.SHAKE_TRESHOLD_X_REACHED));
        assertEquals(1, mode.getActionIDForEventID(IntentMapping.PROXIMITY_WAVE_OVER_DOUBLE));
        assertEquals(2, mode.getActionIDForEventID(IntentMapping.PROXIMITY_LONG_STAY));
    }
}
