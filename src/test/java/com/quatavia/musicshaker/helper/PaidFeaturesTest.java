/*
 * Checks how the paid sensor modes behave around the trial. A test may first backdate the install
 * date in the helper's file, then it starts playback and loads Hammer through SensorService. It
 * then reads back the saved mode id, whether the sensor service is listening to sensors, and the
 * text of the latest popup. Purchases are recorded through PlayStore before the app starts and
 * wiped after each test, so the order the tests run in changes nothing.
 */
package com.quatavia.musicshaker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Environment;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.quatavia.musicshaker.AppRun;
import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.service.SensorService;
import com.quatavia.musicshaker.util.MiscUtils;
import com.quatavia.musicshaker.vo.SensorMode;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Paid sensor modes: the 30-day trial, the buy popup and the store's answers. */
@RunWith(RobolectricTestRunner.class)
public class PaidFeaturesTest {

    /**
     * Runs after every test so a purchase recorded in one test cannot make a mode look bought in
     * the next.
     */
    @After
    public void ownNothing() {
        PlayStore.clearPurchases();
    }

    /** Writes the install date, days ago, in PaidFeaturesHelper's own file. */
    private static void installedDaysAgo(int days) throws Exception {
        // The 24L makes the product a long: 31 days is 2,678,400,000 ms, more than an int holds.
        // The extra minute puts the date a little past the whole number of days asked for, not
        // right on the day boundary.
        long installed = System.currentTimeMillis() - days * 24L * 3600 * 1000 - 60 * 1000;
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".do_not_delete2"))) {
            // The time is written as its decimal digits, Base64-encoded, and the new FileWriter
            // replaces whatever date the file held before.
            out.write(MiscUtils.encodeBase64(String.valueOf(installed)));
        }
    }

    private static AppRun playingWithHammer(boolean noPopup) throws Exception {
        AppRun app = AppRun.startPlaying();
        // noPopup is passed straight through, and the host run after it lets the mode load finish
        // before callers check the saved id, the listener or the popup.
        SensorService.loadSensorMode(app.activity, SensorModeHelper.SENSOR_MODE_HAMMER_ID, noPopup);
        AppHost.run(500);
        return app;
    }

    private static boolean accelerometerListened(AppRun app) {
        SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        // True when the shadow sensor manager holds the running SensorService as a listener, which
        // the tests take as the loaded mode having its sensors in use.
        return shadowOf(sensors).hasListener(AppHost.service(SensorService.class));
    }

    private static String popupMessage() {
        // Reads the message view of the most recent dialog; callers check only how the text
        // starts.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void duringTheTrialAPaidModeLoadsWithTheBuyPopupUnlessNoneIsAsked() throws Exception {
        // No install date is written by this test, and the popup reports the full 30 days left.
        AppRun app = playingWithHammer(false);
        assertEquals(SensorModeHelper.SENSOR_MODE_HAMMER_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        assertTrue(accelerometerListened(app));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(popupMessage().startsWith("30 days left to try Hammer."));
        assertEquals("Hammer: 0.99", ((TextView) popup.findViewById(R.id.buy_feature_t2)).getText().toString());

        // its buy buttons end unpaid
        popup.findViewById(R.id.buy_feature_btn).performClick();
        AppHost.run(300);
        // Pressing buy does not mark Hammer bought, and the mode keeps running during the trial
        // all the same.
        assertFalse(PaidFeaturesHelper.isHammerBought(app.activity));
        assertTrue(accelerometerListened(app));

        SensorService.loadSensorMode(app.activity, SensorModeHelper.SENSOR_MODE_WAVEOVER_ID, true);
        AppHost.run(300);
        // Passes when no new popup is showing: either the latest dialog is still the Hammer one or
        // it is closed, since Wave over was loaded with noPopup true.
        assertFalse(ShadowDialog.getLatestDialog() != popup && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dayThirtyIsTheLastDayOfTheTrial() throws Exception {
        // Thirty days and a minute ago is still inside the trial, and the popup shows the last-day
        // text instead of a day count.
        installedDaysAgo(30);
        AppRun app = playingWithHammer(false);
        assertEquals(SensorModeHelper.SENSOR_MODE_HAMMER_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        assertTrue(accelerometerListened(app));
        assertTrue(popupMessage().startsWith("Last day to try Hammer."));
    }

    @Test
    public void afterTheTrialAPaidModeFallsBackToNoSensor() throws Exception {
        // Thirty-one days is past the trial, so Hammer is refused even though the test asks for no
        // popup.
        installedDaysAgo(31);
        // after the trial the popup shows even when none is asked
        AppRun app = playingWithHammer(true);
        assertTrue(popupMessage().startsWith(app.activity.getString(R.string.trial_period_expired)));
        // The saved mode id is replaced with the no-sensor mode, not left on Hammer.
        assertEquals(SensorModeHelper.SENSOR_MODE_NOSENSOR_ID, PrefsHelper.getSavedSensorModeId(app.activity));

        ShadowDialog.getLatestDialog().findViewById(R.id.buy_all_btn).performClick();
        AppHost.run(300);
        // The store records nothing for the buy-all button here, so all features stay unbought.
        assertFalse(PaidFeaturesHelper.isAllFeaturesBought(app.activity));

        // the automatic mode is refused, with the modes not bought
        app.click(R.id.toggleAutoBtn);
        assertFalse(PrefsHelper.isAutoSensorMode(app.activity));
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) message.findViewById(android.R.id.message)).getText().toString();
        // The message lists each unbought paid mode on its own line, led by a dash, between the
        // start and end strings: Wave over, Hammer, Pocket, in that order.
        assertEquals(app.activity.getString(R.string.autosensor_needs_all_sensor_mode)
                + "\n- Wave over\n- Hammer\n- Pocket\n"
                + app.activity.getString(R.string.autosensor_needs_all_sensor_mode_end), text);
    }

    @Test
    public void boughtModesOutlastTheTrial() throws Exception {
        installedDaysAgo(31);
        // Buying everything before start outweighs the expired trial: Hammer stays the saved mode
        // and the sensors are used.
        PlayStore.recordPurchase(PaidFeaturesHelper.FEATURE_ALL_ID);
        AppRun app = playingWithHammer(false);
        assertTrue(PaidFeaturesHelper.isAllFeaturesBought(app.activity));
        assertEquals(SensorModeHelper.SENSOR_MODE_HAMMER_ID, PrefsHelper.getSavedSensorModeId(app.activity));
        assertTrue(accelerometerListened(app));
    }

    @Test
    public void purchaseStatusOfEachMode() throws Exception {
        PlayStore.recordPurchase(PaidFeaturesHelper.FEATURE_POCKET_ID);
        AppRun app = new AppRun();
        SensorModeHelper modes = SensorModeHelper.getInstance(app.activity);
        // Only Pocket is bought here. Presets 0 and 2 report 1 and preset 3 reports 0, while id 7,
        // which has no preset, reports -1.
        assertEquals(1, PaidFeaturesHelper.getSensorModePurchaseStatus(app.activity, modes.getPresetByID(0)));
        assertEquals(1, PaidFeaturesHelper.getSensorModePurchaseStatus(app.activity, modes.getPresetByID(2)));
        assertEquals(0, PaidFeaturesHelper.getSensorModePurchaseStatus(app.activity, modes.getPresetByID(3)));
        assertEquals(-1, PaidFeaturesHelper.getSensorModePurchaseStatus(app.activity, new SensorMode(7)));

        PlayStore.recordPurchase(PaidFeaturesHelper.FEATURE_ALL_ID);
        // Restarting makes the app read the store again after the all-features purchase; the
        // helper from the first run is reused for the presets.
        AppRun again = app.restart();
        // With all features bought, preset 3 moves from 0 to 1.
        assertEquals(1, PaidFeaturesHelper.getSensorModePurchaseStatus(again.activity, modes.getPresetByID(3)));
        assertTrue(PaidFeaturesHelper.isMainSensorModeAvailable(again.activity));
    }
}
