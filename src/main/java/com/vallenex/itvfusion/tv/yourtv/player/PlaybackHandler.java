/*
 * Keeps at most one delayed parental check pending, on the main thread: startParentalRecheck drops
 * any earlier check and posts a new one a minute out, and cancelParentalCheck removes it. When the
 * check fires, it clears itself and then hands the content to the ParentalChecker.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

/** Schedules the parental recheck of the content that keeps playing while the app is in the background. */
public class PlaybackHandler {
    static final long PARENTAL_RECHECK_DELAY_MILLIS = 60 * 1000L;

    public interface ParentalChecker {
        void onParentalCheck(CommonInfo commonInfo);
    }

    private final ParentalChecker checker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingCheck;

    public PlaybackHandler(ParentalChecker checker) {
        this.checker = checker;
    }

    public void startParentalRecheck(CommonInfo commonInfo, PlayMode mode) {
        cancelParentalCheck();
        pendingCheck = () -> {
            // Cleared before the checker runs, so a later cancel finds nothing to remove, and a
            // recheck the checker starts from inside the call stays pending.
            pendingCheck = null;
            checker.onParentalCheck(commonInfo);
        };
        handler.postDelayed(pendingCheck, PARENTAL_RECHECK_DELAY_MILLIS);
    }

    public void cancelParentalCheck() {
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
    }
}
