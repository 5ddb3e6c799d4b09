package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics client (an outside analytics service that is not rebuilt
 * here): it accepts the app's calls and sends nothing.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
