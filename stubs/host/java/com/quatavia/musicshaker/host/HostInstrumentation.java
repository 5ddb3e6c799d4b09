package com.quatavia.musicshaker.host;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Part of the app's host (stubs/, see README): Robolectric only records the services an app
 * starts or binds; this shadow hands each start and bind to AppHost, which runs the real service.
 * Robolectric uses it through "shadows" in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    @Override
    protected ComponentName startService(Intent intent) {
        super.startService(intent);
        return AppHost.startService(intent);
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Flags are ignored: binding creates the service even without BIND_AUTO_CREATE.
        return AppHost.bindService(intent, connection);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost.unbindService(connection);
    }
}
