/*
 * Tests the sensor modes: choosing one from the options-menu spinner or through
 * SensorService.loadSensorMode, driving the player with simulated proximity, accelerometer and
 * microphone input, and storing each mode's settings from its SensorModeAlert dialog. The helper
 * mode loads a mode and gives it 300 ms. The helper playerMenu brings up the player page and its
 * options menu. The helpers help and helpsShown search Robolectric's record of shown dialogs, and
 * wave simulates a hand passing over the proximity sensor. Assertions expect AppRun.startPlaying
 * to start on Opening, with Second Song and then Live Song following in the tracklist.
 */
package com.quatavia.musicshaker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.CustomModeActivity;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.components.MySpinner;
import com.quatavia.musicshaker.components.ZguiSeekBar;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.intent.IntentMapping;
import com.quatavia.musicshaker.service.MusicPlayerService.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sensor modes: choosing one, its gestures driving the player, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private static void mode(AppRun app, int id) {
        SensorService.loadSensorMode(app.activity, id, true);
        // 300 ms lets the posted service start and register its listeners before a test sends
        // readings.
        AppHost.run(300);
    }

    /** The player's page shown, with its options menu. */
    private static Menu playerMenu(AppRun app) {
        // Switching to another tab and back to tab 1 shows the player page. Invalidating the menu
        // and running 300 ms rebuilds its action views, such as the mode spinner, before the menu
        // is read.
        app.showTab(2);
        app.showTab(1);
        app.activity.invalidateOptionsMenu();
        AppHost.run(300);
        return shadowOf(app.activity).getOptionsMenu();
    }

    /** How many times a mode's help text has been shown. */
    private static int helpsShown(AppRun app, int textId) {
        int count = 0;
        // ShadowDialog keeps every dialog shown during the test, dismissed ones included, so
        // earlier help dialogs that were closed still count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.text);
            // Dialogs without an R.id.text view are skipped by the null check, and the match is on
            // the whole help string.
            if (text != null && text.getText().toString().equals(app.activity.getString(textId))) {
                count++;
            }
        }
        return count;
    }

    /** The sensor mode help shown last (the buy popup of a paid mode may show over it). */
    private static Dialog help() {
        Dialog help = null;
        // A later match replaces an earlier one, so the last shown help dialog is returned. The
        // result is null when none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.dnda_checkbox) != null) {
                help = dialog;
            }
        }
        return help;
    }

    @Test
    public void modeChosenInTheSpinnerLoadsWithItsIconAndHelp() throws Exception {
        AppRun app = AppRun.startPlaying();
        MySpinner spinner = (MySpinner) playerMenu(app).findItem(R.id.option_sensor_mode_spinner).getActionView();
        // Spinner positions and mode ids are used interchangeably here: setSelection takes a mode
        // id as the position.
        assertEquals(SensorModeHelper.DEFAULT_SELECTED_PRESET_ID, spinner.getSelectedItemPosition());

        spinner.setSelection(SensorModeHelper.SENSOR_MODE_HAMMER_ID);
        // 500 ms lets the selection listener save the mode, start SensorService and show the help.
        AppHost.run(500);
        assertEquals(SensorModeHelper.SENSOR_MODE_HAMMER_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        SensorService service = AppHost.service(SensorService.class);
        assertNotNull(service);
        // The service itself is the listener registered with the shadow SensorManager, so readings
        // reach it directly.
        assertTrue(shadowOf((android.hardware.SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(service));
        // the closed spinner shows the mode's icon, the "disabled" one while sensors are off
        assertEquals(R.drawable.preset_hammer, shadowOf(((ImageView) spinner.getSelectedView().findViewById(R.id.spinner_icon)).getDrawable()).getCreatedFromResId());

        // its help shows the first time, with "do not show again"
        Dialog help = help();
        assertTrue(help.isShowing());
        assertEquals(app.activity.getString(R.string.hammer_help_text), ((TextView) help.findViewById(R.id.text)).getText().toString());
        // Ticking this box before dismissing is what the later count of exactly one help relies
        // on.
        CheckBox dnda = (CheckBox) help.findViewById(R.id.dnda_checkbox);
        assertEquals(View.VISIBLE, dnda.getVisibility());
        dnda.setChecked(true);
        help.dismiss();
        AppHost.run(100);

        // Leaving hammer and choosing it again is a second chance for the help to appear. Because
        // helpsShown counts every copy ever shown, a count of 1 shows it stayed hidden.
        spinner.setSelection(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID);
        AppHost.run(300);
        spinner.setSelection(SensorModeHelper.SENSOR_MODE_HAMMER_ID);
        AppHost.run(300);
        assertEquals(1, helpsShown(app, R.string.hammer_help_text));

        // and from the "sensor help" menu item
        shadowOf(app.activity).clickMenuItem(R.id.option_sensor_help);
        AppHost.run(300);
        // The menu item still shows the help after "do not show again", as a new dialog instance.
        Dialog again = help();
        assertTrue(again != help && again.isShowing());
        assertEquals(app.activity.getString(R.string.hammer_help_text), ((TextView) again.findViewById(R.id.text)).getText().toString());

        // Choosing no sensor stops SensorService, and the closed spinner switches to the disabled
        // no-sensor icon.
        spinner.setSelection(SensorModeHelper.SENSOR_MODE_NOSENSOR_ID);
        AppHost.run(300);
        assertEquals(null, AppHost.service(SensorService.class));
        assertEquals(R.drawable.preset_nosensor_default_disabled, shadowOf(((ImageView) spinner.getSelectedView().findViewById(R.id.spinner_icon)).getDrawable()).getCreatedFromResId());

        // the screen made again while the trial notice of a paid mode is open
        app.controller.recreate();
        // There is no assertion: the step passes if recreating the activity and running 500 ms
        // throws nothing.
        AppHost.run(500);
    }

    /** A hand over the proximity sensor for coveredMs, then away for thenMs. */
    private static void wave(AppRun app, long coveredMs, long thenMs) throws InterruptedException {
        // 0 is the covered reading and 5 the uncovered one. The cover time and the wait after it
        // are what the gestures below are told apart by.
        app.sense(Sensor.TYPE_PROXIMITY, 0f);
        AppRun.waitFor(coveredMs);
        app.sense(Sensor.TYPE_PROXIMITY, 5f);
        AppRun.waitFor(thenMs);
    }

    @Test
    public void waveOverGesturesPlayNextPreviousAndPause() throws Exception {
        AppRun app = AppRun.startPlaying();
        mode(app, SensorModeHelper.SENSOR_MODE_WAVEOVER_ID);
        // Starting from an uncovered reading gives the first wave a known starting state.
        app.sense(Sensor.TYPE_PROXIMITY, 5f);

        // a wave: covered, then uncovered soon
        wave(app, 100, 800);
        // 100 ms covered, then 800 ms free, is a single wave: Opening moves on to Second Song.
        assertEquals("Second Song", app.playing());

        // a double wave
        wave(app, 100, 100);
        // Two 100 ms covers only 100 ms apart make a double wave, which goes back to Opening.
        wave(app, 100, 800);
        assertEquals("Opening", app.playing());

        // a long stay
        wave(app, 700, 800);
        // 700 ms covered is a long stay and pauses as if the user did it.
        assertEquals(PlayerState.PausedByUser, app.state());
        // a wave unpauses the paused track
        wave(app, 100, 800);
        // A single wave while paused resumes the same track instead of skipping to the next.
        assertEquals(PlayerState.Playing, app.state());
        assertEquals("Opening", app.playing());
    }

    @Test
    public void waveOverSettingsAreStoredAndUsed() throws Exception {
        AppRun app = AppRun.startPlaying();
        mode(app, SensorModeHelper.SENSOR_MODE_WAVEOVER_ID);
        com.quatavia.musicshaker.dialog.SensorModeAlert.newInstance(
                SensorModeHelper.getInstance(app.activity).getPresetByID(1), false, "x", true)
                .show(app.activity.getFragmentManager(), "tag");
        AppHost.run(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        // long stays from 200 ms
        ((SeekBar) settings.findViewById(R.id.longStayDurationSB)).setProgress(0);
        // The value is written only when OK is pressed, so the preference is read after the click
        // and a 300 ms run.
        settings.findViewById(R.id.okBtn).performClick();
        AppHost.run(300);
        assertEquals(200, PrefsHelper.getWaveOverLongStay(app.activity));

        app.sense(Sensor.TYPE_PROXIMITY, 5f);
        // 300 ms covered is now past the 200 ms long stay, so it pauses rather than counting as a
        // wave.
        wave(app, 300, 800);
        assertEquals(PlayerState.PausedByUser, app.state());
    }

    @Test
    public void hammerKnockPlaysNextAboveItsSensitivity() throws Exception {
        AppRun app = AppRun.startPlaying();
        mode(app, SensorModeHelper.SENSOR_MODE_HAMMER_ID);
        // With the default sensitivity, knock(2, 1f) leaves Opening playing, while knock(2, 6f)
        // moves to Second Song.
        app.knock(2, 1f);
        assertEquals("Opening", app.playing());
        app.knock(2, 6f);
        assertEquals("Second Song", app.playing());

        // a higher sensitivity from the mode's settings needs a harder knock
        com.quatavia.musicshaker.dialog.SensorModeAlert.newInstance(
                SensorModeHelper.getInstance(app.activity).getPresetByID(3), false, "x", true)
                .show(app.activity.getFragmentManager(), "tag");
        AppHost.run(300);
        Dialog settings = ShadowDialog.getLatestDialog();
        ZguiSeekBar sensitivity = (ZguiSeekBar) settings.findViewById(R.id.customHammerSensitivitySeekbar);
        // The bar is set by its parsed value, and the check compares the preference with
        // getParsedProgress rather than with 800.
        sensitivity.setParsedProgress(800);
        settings.findViewById(R.id.okBtn).performClick();
        AppHost.run(300);
        assertEquals(sensitivity.getParsedProgress(), PrefsHelper.getModeHammerSensitivity(app.activity, 0));
        Thread.sleep(1400);
        app.knock(2, 6f);
        // After the raised sensitivity, the same 6 that skipped before does nothing, and only 12
        // reaches Live Song.
        assertEquals("Second Song", app.playing());
        Thread.sleep(1400);
        app.knock(2, 12f);
        assertEquals("Live Song", app.playing());
    }

    @Test
    public void pocketTapNeedsALoudMicrophoneUnlessThereIsNone() throws Exception {
        AppRun app = AppRun.startPlaying();
        // A level of 200 on the 0 to 32767 scale is quiet, so the knock of 25 is not taken as a
        // tap.
        AppHost.setMicLevel(200);
        mode(app, SensorModeHelper.SENSOR_MODE_POCKET_ID);
        app.knock(2, 25f);
        assertEquals("Opening", app.playing());
        // With a loud microphone, the same knock of 25 now plays next.
        AppHost.setMicLevel(33000);
        Thread.sleep(1400);
        app.knock(2, 25f);
        assertEquals("Second Song", app.playing());

        // a phone whose microphone can't be used taps with the accelerometer alone
        AppHost.setMicLevel(-1);
        // The mode is switched away and the service stopped, so pocket mode starts anew while the
        // microphone level is -1 and taps on the accelerometer alone.
        mode(app, SensorModeHelper.SENSOR_MODE_NOSENSOR_ID);
        SensorService.stopService(app.activity);
        AppHost.run(300);
        mode(app, SensorModeHelper.SENSOR_MODE_POCKET_ID);
        Thread.sleep(1400);
        app.knock(2, 25f);
        assertEquals("Live Song", app.playing());
    }

    @Test
    public void customModeMapsEachGestureToItsAction() throws Exception {
        AppRun app = AppRun.startPlaying();
        android.content.SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(app.activity);
        // Only the X axis gets a reachable sensitivity of 300. Y and Z get 9999, so knocks on them
        // are not expected to act.
        PrefsHelper.setCustomAccEnabled(editor, true);
        PrefsHelper.setCustomXSensitivity(editor, 300);
        PrefsHelper.setCustomYSensitivity(editor, 9999);
        PrefsHelper.setCustomZSensitivity(editor, 9999);
        editor.apply();
        // Action 4 is mapped to the X threshold event, and the expected effect below is the music
        // volume rising by one.
        IntentMapping.setCustomModeActionForEvent(PrefsHelper.getAPrefEditor(app.activity), IntentMapping.SHAKE_TRESHOLD_X_REACHED, 4);
        SensorModeHelper.getInstance(app.activity).resetPreset(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        mode(app, SensorModeHelper.SENSOR_MODE_CUSTOM_ID);

        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 5 to leave room to go up, and is then read back rather than
        // assumed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        app.knock(0, 8f);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a disabled axis does nothing
        Thread.sleep(1400);
        // A hard knock of 20 on axis 2 changes neither the volume nor the track.
        app.knock(2, 20f);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Opening", app.playing());
    }

    @Test
    public void customModeSettingsOpenCustomModeActivity() throws Exception {
        AppRun app = AppRun.startPlaying();
        com.quatavia.musicshaker.dialog.SensorModeAlert.newInstance(
                SensorModeHelper.getInstance(app.activity).getPresetByID(4), false, "x", false)
                .show(app.activity.getFragmentManager(), "tag");
        AppHost.run(300);
        // another mode's help, made meanwhile, leaves this one as it is, also once the screen is made again
        com.quatavia.musicshaker.dialog.SensorModeAlert.newInstance(
                SensorModeHelper.getInstance(app.activity).getPresetByID(SensorModeHelper.SENSOR_MODE_HAMMER_ID), false, "y", false);
        // The second alert is only built, never shown. After recreation, the latest dialog must
        // still be the custom mode's.
        app.controller.recreate();
        AppHost.run(300);
        Button settings = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.optionalBtn);
        assertEquals(app.activity.getString(R.string.settings), settings.getText().toString());
        settings.performClick();
        // The started intent is read from controller.get(), the activity instance after recreate.
        // The package manager then resolves the intent to its target class.
        Intent started = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(CustomModeActivity.class.getName(),
                app.activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
