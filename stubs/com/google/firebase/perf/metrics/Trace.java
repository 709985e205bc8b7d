// Stands in for Firebase Performance Monitoring's Trace (firebase-perf, not served): it records
// when it was started and stopped, in SystemClock.elapsedRealtime() milliseconds.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {
    private final String name;
    private long startTime = -1;
    private long stopTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Firebase sends the trace on stop; this only notes the time, which nothing here reads.
     */
    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }
}
