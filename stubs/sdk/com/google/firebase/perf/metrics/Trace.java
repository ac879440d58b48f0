// Stand-in for Firebase Performance (not served here): a named, timed trace with attributes, kept in memory and logged when it stops.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Trace {
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startTimeMs = -1;
    private long durationMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (startTimeMs < 0) {
            startTimeMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    /** Stops the clock; a trace that was never started or is already stopped stays as it is. */
    public synchronized void stop() {
        if (startTimeMs < 0 || durationMs >= 0) {
            return;
        }
        durationMs = SystemClock.elapsedRealtime() - startTimeMs;
        Log.d(TAG, "trace " + name + ": " + durationMs + " ms " + attributes);
    }
}
