package com.quatavia.musicshaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.quatavia.musicshaker.fragment.PlayerFragment;
import com.quatavia.musicshaker.fragment.TracklistFragment;
import com.quatavia.musicshaker.helper.MediastoreHelper;
import com.quatavia.musicshaker.helper.PrefsHelper;
import com.quatavia.musicshaker.helper.SensorModeHelper;
import com.quatavia.musicshaker.host.AppHost;
import com.quatavia.musicshaker.service.MusicPlayerService;
import com.quatavia.musicshaker.service.TracklistService;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

/** Test support: the app started as the README's start does, on a music folder of the test's. */
public class AppRun {

    public final File music;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /** Starts the app on TestMusic's folder, past the welcome splash of a new user. */
    public AppRun() throws Exception {
        this(TestMusic.folder());
    }

    public AppRun(File music) throws Exception {
        this(music, new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the app on a music folder as the launch intent starts it. */
    public AppRun(File music, Intent launch) throws Exception {
        this(music, true, launch);
    }

    /**
     * A new process: the app's singletons keep the context of the app they were made for, and
     * Robolectric keeps static fields from one test to the next.
     */
    public static void newProcess() {
        // Private fields are named by strings. Renaming one of them in the app breaks this only at
        // run time.
        TestSupport.clearStatic(SensorModeHelper.class, "instance");
        TestSupport.clearStatic(MediastoreHelper.class, "_instance");
        TestSupport.clearStatic(MusicPlayerService.class, "lastPlayedTrack");
    }

    /** Lets time go on, ms milliseconds, both for the app's clock and the wall clock. */
    public static void waitFor(long ms) throws InterruptedException {
        // Both clocks are needed: the sleep moves the wall clock the analyzers read, and
        // AppHost.run moves the app's scheduled work by the same ms.
        Thread.sleep(ms);
        AppHost.run(ms);
    }

    private AppRun(File music, boolean install, Intent launch) throws Exception {
        this.music = music;
        // restart passes false, so it keeps the singletons and the installed music, as a phone
        // would.
        if (install) {
            newProcess();
            AppHost.install(music);
        }
        PrefsHelper.isNewUser(RuntimeEnvironment.getApplication());
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Gives the startup work a second to finish before the test acts.
        AppHost.run(1000);
    }

    /** Closes the app, its screen and its services, and starts it again on the same phone. */
    public AppRun restart() throws Exception {
        // The screen is torn down before the services are shut down.
        controller.pause().stop().destroy();
        AppHost.shutDown();
        return new AppRun(music, false, new Intent(Intent.ACTION_MAIN));
    }

    public TracklistService tracklist() {
        return activity.getTracklistService();
    }

    public MusicPlayerService player() {
        return activity.getMusicPlayerService();
    }

    public MusicPlayerService.PlayerState state() {
        return player().getFullState().playerState;
    }

    public String playing() {
        // null when no track is current.
        return player().getFullState().currentTrack == null ? null : player().getFullState().currentTrack.title;
    }

    /** Starts the app with the whole library in the tracklist, its first track playing. */
    public static AppRun startPlaying() throws Exception {
        AppRun app = new AppRun();
        app.addAllTracks();
        app.click(R.id.playPauseBtn);
        AppHost.run(500);
        return app;
    }

    /** Puts the whole library in the tracklist, in the tracklist's ordering. */
    public void addAllTracks() {
        tracklist().addToTrackList(MediastoreHelper.getInstance(activity).getAllTracks(), false, null);
        AppHost.run(100);
    }

    public PlayerFragment playerFragment() {
        // This is the tag a FragmentPagerAdapter gives a page: "android:switcher:<pager
        // id>:<position>". Positions 1 and 2 are taken as the player and the tracklist.
        return (PlayerFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    public TracklistFragment tracklistFragment() {
        return (TracklistFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
    }

    /** Selects a tab, and lets the screen show the page it scrolls to. */
    public void showTab(int index) {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(index));
        settle();
    }

    /** Lets the screen draw its frames for half a second, so that scrolls and animations end. */
    public void settle() {
        View decor = activity.getWindow().getDecorView();
        // Before layout, the decor can be 0 wide, and createBitmap rejects a zero size.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // 10 frames, 50 ms apart, make the half second.
        for (int i = 0; i < 10; i++) {
            decor.draw(new Canvas(frame));
            AppHost.run(50);
        }
    }

    /** A reading of the phone's sensor of that type. */
    public void sense(int sensorType, float... values) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(sensorType);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * Readings of the accelerometer, 10 ms apart (the analyzers time them by the clock): first
     * quiet ones, then one knock on the given axis (0 x, 1 y, 2 z), then quiet again.
     */
    public void knock(int axis, float force) throws InterruptedException {
        // 30 readings take about 300 ms. The knock is the 21st, after 200 ms of quiet. The base
        // 0.1, 0.1, 9.81 is a phone lying still, with gravity on z. For example, knock(0, 8f)
        // makes x read 8.1.
        for (int i = 0; i < 30; i++) {
            float[] values = { 0.1f, 0.1f, 9.81f };
            if (i == 20) {
                values[axis] += force;
            }
            sense(Sensor.TYPE_ACCELEROMETER, values);
            Thread.sleep(10);
        }
        AppHost.run(100);
    }

    public void click(int viewId) {
        activity.findViewById(viewId).performClick();
        // Gives the click's effects 100 ms to run.
        AppHost.run(100);
    }

    public void send(String action) {
        activity.sendBroadcast(new Intent(action));
        // Gives receivers 100 ms to handle the broadcast.
        AppHost.run(100);
    }
}
