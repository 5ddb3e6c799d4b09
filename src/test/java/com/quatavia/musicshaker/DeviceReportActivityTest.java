/*
 * Checks that the device report records sensor readings into CSV files and attaches them to a send
 * intent. The test fixes the microphone level through AppHost, starts recording, and feeds two
 * accelerometer readings and one proximity reading through AppRun.sense. It then stops, sends, and
 * reads the two attached files back.
 */
package com.quatavia.musicshaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.view.View;
import android.widget.ViewFlipper;

import com.quatavia.musicshaker.host.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device report: sensor values recorded into CSV files, then sent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportActivityTest {

    @Test
    public void recordsSensorValuesAndSendsThemAsCsv() throws Exception {
        AppRun app = new AppRun();
        // The fixed level 1234 shows up as the fourth column of each accelerometer row.
        AppHost.setMicLevel(1234);
        DeviceReportActivity report = Robolectric.buildActivity(DeviceReportActivity.class).setup().get();
        report.findViewById(R.id.startBtn).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.stopBtn).getVisibility());
        app.sense(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
        app.sense(Sensor.TYPE_ACCELEROMETER, 4f, 5f, 6f);
        app.sense(Sensor.TYPE_PROXIMITY, 5f);
        report.findViewById(R.id.stopBtn).performClick();
        ViewFlipper flipper = (ViewFlipper) report.findViewById(R.id.ViewFlipper01);
        // Once stopped, the flipper shows its second child, at index 1.
        assertEquals(1, flipper.getDisplayedChild());

        report.findViewById(R.id.sendBtn).performClick();
        Intent mail = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // There are two attachments: the accelerometer file first, then the proximity file, each
        // with one line per reading.
        assertEquals(2, files.size());
        List<String> acc = Files.readAllLines(new File(files.get(0).getPath()).toPath());
        assertEquals(2, acc.size());
        // Every value is written quoted. The first reading's 1, 2, 3 appear as floats, followed by
        // the mic level.
        assertEquals("\"1.0\",\"2.0\",\"3.0\",\"1234\"", acc.get(0));
        List<String> prox = Files.readAllLines(new File(files.get(1).getPath()).toPath());
        assertEquals(1, prox.size());
        // Only the proximity row's last column, the 5 sent, is checked.
        assertTrue(prox.get(0).endsWith(",\"5.0\""));
    }
}
