package com.vallenex.android.utils.debug;

import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

/** Measures one span of time and logs it under its name. */
public class Stopwatch {
    private static final String TAG = "Stopwatch";

    private final String name;
    private final long startedAt = SystemClock.elapsedRealtime();

    private Stopwatch(String name) {
        this.name = name;
    }

    public static Stopwatch start(String name) {
        return new Stopwatch(name);
    }

    /** The milliseconds since start. */
    public long stop() {
        long millis = SystemClock.elapsedRealtime() - startedAt;
        ItvLog.d(TAG, name + ": " + millis + " ms");
        return millis;
    }
}
