package com.quatavia.musicshaker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/**
 * The app's host under Robolectric (stubs/, see README), shared by the start and the tests. It
 * does what Robolectric leaves out of a phone: it runs the services the app starts and binds (one
 * instance each, created, started and bound as Android would, stopped when stopped and unbound),
 * gives the phone an accelerometer, a proximity sensor, a gravity sensor and a microphone
 * (HostMediaRecorder), and serves the media library (MediaStoreStub) indexed from a music folder.
 */
public final class AppHost {

    private static final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final Map<ComponentName, IBinder> binders = new LinkedHashMap<>();
    /** The services each connection is bound to. */
    private static final Map<ServiceConnection, Set<ComponentName>> connections = new LinkedHashMap<>();
    private static final Set<ComponentName> started = new HashSet<>();
    private static int startId = 0;
    static int micLevel = 0;

    private AppHost() {
    }

    /**
     * Sets up the phone: sensors, the media library of musicFolder (may be null: empty library),
     * AsyncTasks run in order on the calling thread, and no service running yet.
     */
    public static MediaStoreStub install(File musicFolder) {
        services.clear();
        binders.clear();
        connections.clear();
        started.clear();
        micLevel = 0;
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return MediaStoreStub.install(musicFolder);
    }

    /** Ends every service that runs, as Android does when the app's process goes. */
    public static void shutDown() {
        pump();
        connections.clear();
        started.clear();
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            destroyIfUnused(name);
        }
        pump();
    }

    /** Runs what the app has posted to its main thread, until nothing new comes. */
    public static void pump() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!processStops()) {
                return;
            }
        }
    }

    /** The sound level the microphone hears (0 to 32767). */
    public static void setMicLevel(int level) {
        micLevel = level;
    }

    /** Lets time go on for the app, ms milliseconds, running what falls due and what follows. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(50, ms - t)));
            pump();
        }
    }

    /** @return the running instance of a service of the app, null when it doesn't run */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return controller == null ? null : (T) controller.get();
    }

    /** @return the class names of the services that run */
    public static List<String> runningServices() {
        List<String> names = new ArrayList<>();
        for (ComponentName name : services.keySet()) {
            names.add(name.getShortClassName());
        }
        return names;
    }

    static ComponentName startService(final Intent intent) {
        final ComponentName name = resolve(intent);
        if (name != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    started.add(name);
                    create(name).withIntent(intent).startCommand(0, ++startId);
                }
            });
        }
        return name;
    }

    static boolean bindService(final Intent intent, final ServiceConnection connection) {
        final ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        if (!connections.containsKey(connection)) {
            connections.put(connection, new HashSet<ComponentName>());
        }
        connections.get(connection).add(name);
        post(new Runnable() {
            @Override
            public void run() {
                if (!connections.containsKey(connection) || !connections.get(connection).contains(name)) {
                    return;
                }
                Service service = create(name).get();
                IBinder binder = binders.get(name);
                if (binder == null) {
                    binder = service.onBind(intent);
                    binders.put(name, binder);
                }
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    /**
     * A connection that isn't bound is ignored here, unlike Android, which throws
     * IllegalArgumentException.
     */
    static void unbindService(ServiceConnection connection) {
        final Set<ComponentName> names = connections.remove(connection);
        if (names != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (ComponentName name : names) {
                        destroyIfUnused(name);
                    }
                }
            });
        }
    }

    private static ServiceController<? extends Service> create(ComponentName name) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                controller = Robolectric.buildService(type, new Intent().setComponent(name));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            controller.create();
        }
        return controller;
    }

    private static void destroyIfUnused(ComponentName name) {
        if (started.contains(name) || !services.containsKey(name)) {
            return;
        }
        for (Set<ComponentName> bound : connections.values()) {
            if (bound.contains(name)) {
                return;
            }
        }
        ServiceController<? extends Service> controller = services.remove(name);
        binders.remove(name);
        // Only onDestroy runs; unlike Android, onUnbind is never called when the last connection
        // goes.
        controller.destroy();
    }

    /** Stops the services stopped by stopService() or stopSelf(). */
    private static boolean processStops() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName name = resolve(stopped);
            if (name != null && started.remove(name)) {
                destroyIfUnused(name);
                changed = true;
            }
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            if (started.contains(name) && shadowOf(services.get(name).get()).isStoppedBySelf()) {
                started.remove(name);
                destroyIfUnused(name);
                changed = true;
            }
        }
        return changed;
    }

    /** The app's service an intent names, explicitly or through the manifest's intent filters. */
    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
