/*
 * Checks under Robolectric that the app's package name, its name string and the sensor mode help
 * layout load from the built resources.
 */
package com.quatavia.musicshaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric reads the app's manifest and the resources aapt built from src/main/res. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void manifestAndResourcesLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.quatavia.musicshaker", app.getPackageName());
        assertEquals("Sensor Music Player", app.getString(R.string.app_name));
        // With a null parent the layout is inflated without being attached, which is enough to
        // find the checkbox by its id.
        View help = LayoutInflater.from(app).inflate(R.layout.sensor_mode_help, null);
        assertNotNull(help.findViewById(R.id.dnda_checkbox));
    }
}
