/*
 * Checks the sensor mode presets built by the SensorModeHelper singleton: which sensors each mode
 * turns on and which stored settings it takes. It also checks how the custom mode is rebuilt from
 * its stored event-to-action mapping, and the conversions between settings ratios and
 * milliseconds. The singleton field is cleared before each test so each test gets a helper that
 * reads its own preferences. A preset once read is kept until resetPreset rebuilds it.
 */
package com.quatavia.musicshaker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.quatavia.musicshaker.R;
import com.quatavia.musicshaker.TestSupport;
import com.quatavia.musicshaker.vo.SensorMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorModeHelperTest {

    private Application app;
    private SensorModeHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without clearing the static field, the helper from an earlier test, with its cached
        // presets, would be reused here.
        TestSupport.clearStatic(SensorModeHelper.class, "instance");
        helper = SensorModeHelper.getInstance(app);
    }

    @Test
    public void modesEnableTheirSensorsWithStoredSettings() {
        // The settings are written before any preset is asked for, so the presets below already
        // carry them.
        SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(app);
        PrefsHelper.setWaveOverDoubleWaveSpeed(editor, 700);
        PrefsHelper.setWaveOverLongStay(editor, 900);
        PrefsHelper.setModePocketAccSensitivity(editor, 2500);
        editor.apply();

        SensorMode none = helper.getPresetByID(SensorModeHelper.SENSOR_MODE_NOSENSOR_ID);
        assertFalse(none.isAccEnabled() || none.isProxEnabled() || none.isSoundEnabled());

        SensorMode wave = helper.getPresetByID(SensorModeHelper.SENSOR_MODE_WAVEOVER_ID);
        assertTrue(wave.isProxEnabled());
        assertFalse(wave.isAccEnabled());
        assertEquals(700, wave.getDoubleWaveSpeed());
        assertEquals(900, wave.getLongStayDurationProx());

        SensorMode pocket = helper.getPresetByID(SensorModeHelper.SENSOR_MODE_POCKET_ID);
        assertTrue(pocket.isAccEnabled() && pocket.isSoundEnabled());
        assertEquals(2500, pocket.getzSensitivity());

        SensorMode hammer = helper.getPresetByID(SensorModeHelper.SENSOR_MODE_HAMMER_ID);
        assertTrue(hammer.isAccEnabled());
        assertFalse(hammer.isSoundEnabled());
        // This test never writes Hammer's 220, so the value comes from the helper's own setup.
        assertEquals(220, hammer.getzSensitivity());
        assertEquals(R.drawable.preset_hammer_disabled, hammer.getDrawableDisabledID());

        // Five presets exist and id 5 has none, so a lookup past them gives null rather than
        // failing.
        assertNull(helper.getPresetByID(5));
        assertEquals(5, helper.getAllPresets().length);
    }

    @Test
    public void customModeFollowsItsStoredMappingAfterReset() {
        // Nothing is stored yet, so the custom mode starts with both sensors off and carries its
        // own label and help text.
        SensorMode custom = helper.getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        assertFalse(custom.isAccEnabled() || custom.isProxEnabled());
        assertEquals(R.string.custom_label, custom.getLabelID());
        assertEquals(R.string.custom_help_text, custom.getHelpTextID());

        SharedPreferences.Editor editor = PrefsHelper.getAPrefEditor(app);
        PrefsHelper.setCustomAccEnabled(editor, true);
        PrefsHelper.setCustomProxEnabled(editor, true);
        PrefsHelper.setCustomYSensitivity(editor, 1200);
        // event ids: 11 shake Y, 21 long stay, 22 double wave
        editor.putInt("event_11", 4).putInt("event_22", 3).putInt("event_21", 5).apply();

        // the cached mode stays until it is reset
        assertFalse(helper.getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID).isAccEnabled());
        // Rebuilds the custom preset from the stored values; without this step, as the check above
        // shows, the old cached one would still be served.
        helper.resetPreset(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);
        custom = helper.getPresetByID(SensorModeHelper.SENSOR_MODE_CUSTOM_ID);

        assertTrue(custom.isAccEnabled() && custom.isProxEnabled());
        assertEquals(1200, custom.getySensitivity());
        assertEquals(4, custom.getActionIDForEventID(11));
        assertEquals(3, custom.getActionIDForEventID(22));
        assertEquals(5, custom.getActionIDForEventID(21));
        // unmapped events keep the defaults
        assertEquals(0, custom.getActionIDForEventID(10));
    }

    @Test
    public void settingRatiosMapOntoMilliseconds() {
        // Double wave speed maps ratio 0 to 100 ms and 50 to 650 ms, which is 11 ms per ratio
        // point between them.
        assertEquals(100, SensorModeHelper.fromRatioToDoubleWaveSpeed(0));
        assertEquals(650, SensorModeHelper.fromRatioToDoubleWaveSpeed(50));
        // Long stay maps 100 to 2000 ms; together with 1100 ms mapping back to 50, the two pairs
        // fit 18 ms per point.
        assertEquals(2000, SensorModeHelper.fromRatioToLongStayDuration(100));
        // The inverse maps undo the forward ones: 650 ms gives back the 50 it came from.
        assertEquals(50, SensorModeHelper.fromDoubleWaveSpeedToRatio(650));
        assertEquals(50, SensorModeHelper.fromLongStayDurationToRatio(1100));
    }
}
