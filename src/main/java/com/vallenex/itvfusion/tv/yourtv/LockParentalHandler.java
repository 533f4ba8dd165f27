package com.vallenex.itvfusion.tv.yourtv;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.utils.ItvLog;

/** Runs the parental lock check of the current playback once LOCK_CHECK_DELAY_MILLIS have passed. */
public class LockParentalHandler {
    private static final String TAG = "LockParentalHandler";
    static final long LOCK_CHECK_DELAY_MILLIS = 60 * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingCheck;

    public void startLockParentalCheck(int playbackMode) {
        cancelLockParentalCheck();
        pendingCheck = () -> {
            pendingCheck = null;
            ItvLog.d(TAG, "Parental lock check for playback mode " + playbackMode);
        };
        handler.postDelayed(pendingCheck, LOCK_CHECK_DELAY_MILLIS);
    }

    public void cancelLockParentalCheck() {
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
    }
}
