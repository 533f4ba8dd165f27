package com.vallenex.android.playback;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds back the "playing" event of a stream that must first seek to its resume position until
 * that seek has completed. An ongoing recording may never report the seek, so its event is let
 * through after ONGOING_RECORDING_TIMEOUT_MILLIS at the latest.
 */
public class DelayedStartEventTimer {
    static final long ONGOING_RECORDING_TIMEOUT_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingEvent;
    private boolean seekCompleted;
    private final Runnable timeout = () -> {
        seekCompleted = true;
        checkStart();
    };

    public void start(boolean ongoingRecording, Runnable startEvent) {
        handler.removeCallbacks(timeout);
        pendingEvent = startEvent;
        seekCompleted = false;
        if (ongoingRecording) {
            handler.postDelayed(timeout, ONGOING_RECORDING_TIMEOUT_MILLIS);
        }
    }

    public void setSeekCompleted(boolean seekCompleted) {
        this.seekCompleted = seekCompleted;
    }

    /** Sends the held event once the seek has completed. */
    public void checkStart() {
        if (pendingEvent != null && seekCompleted) {
            Runnable event = pendingEvent;
            pendingEvent = null;
            handler.removeCallbacks(timeout);
            event.run();
        }
    }
}
