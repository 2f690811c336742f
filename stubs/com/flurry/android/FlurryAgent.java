// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent): the releases on Maven Central no
// longer have init(Context, String) and onStartSession(Context, String), and the real agent sends
// to Flurry's servers. This one records the sessions and events it gets in the log (tag
// "FlurryAgent"), timing the timed events, and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final Map<String, Long> timedEvents = new HashMap<>();
    private static String apiKey;

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "init " + key);
    }

    public static void onStartSession(Context context, String key) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName() + " key " + (key != null ? key : apiKey));
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (timed) timedEvents.put(eventId, SystemClock.elapsedRealtime());
        Log.i(TAG, "event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
    }

    /** Ends a timed event; an event not started is ignored. */
    public static synchronized void endTimedEvent(String eventId) {
        Long start = timedEvents.remove(eventId);
        if (start != null) Log.i(TAG, "event end " + eventId + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
