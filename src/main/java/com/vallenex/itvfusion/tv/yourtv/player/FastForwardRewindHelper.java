package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Fast forward and rewind in speed steps. The first press of a direction starts it at the lowest
 * speed, each further press takes the next step; while it is on, a tick every TICK_MILLIS asks the
 * callbacks to move on by TICK_MILLIS times the speed.
 */
public class FastForwardRewindHelper {
    static final int[] SPEED_MULTIPLIERS = {2, 4, 8, 16, 32};
    static final long TICK_MILLIS = 1000;

    public interface Callbacks {
        void onSeekForward(long duration, int speedMultiplier);

        void onSeekBackward(long duration, int speedMultiplier);

        void onFastForwardRewindStateChanged(String directionLabel, boolean enabled);
    }

    private final Callbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private boolean forward;
    private int step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long duration = TICK_MILLIS * getSpeedMultiplier();
            if (forward) {
                callbacks.onSeekForward(duration, getSpeedMultiplier());
            } else {
                callbacks.onSeekBackward(duration, getSpeedMultiplier());
            }
            if (enabled) {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public FastForwardRewindHelper(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void onFastForwardButton() {
        onButton(true);
    }

    public void onRewindButton() {
        onButton(false);
    }

    private void onButton(boolean forward) {
        if (enabled && this.forward == forward) {
            step = Math.min(step + 1, SPEED_MULTIPLIERS.length - 1);
        } else {
            this.forward = forward;
            step = 0;
            enabled = true;
            restartTicks();
        }
        callbacks.onFastForwardRewindStateChanged(getDirectionLabel(), true);
    }

    public int getSpeedMultiplier() {
        return SPEED_MULTIPLIERS[step];
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The direction of the running (or last) fast forward/rewind. */
    public boolean isDirectionForward() {
        return forward;
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (enabled) {
            enabled = false;
            callbacks.onFastForwardRewindStateChanged(getDirectionLabel(), false);
        }
    }

    /** A seek has landed: the next tick counts from now. */
    public void onSeekCompleted() {
        if (enabled) {
            restartTicks();
        }
    }

    private void restartTicks() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    /** For example "▶▶ 4x" or "◀◀ 2x". */
    private String getDirectionLabel() {
        return (forward ? "\u25B6\u25B6 " : "\u25C0\u25C0 ") + getSpeedMultiplier() + "x";
    }
}
