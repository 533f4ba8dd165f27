/*
 * Names the ways an item can play and picks one from the item's type.
 */
package com.vallenex.android.interfaces;

public enum PlayMode {
    LIVE,
    RESTART_TV,
    NPLT,
    RECORDING,
    CUTV,
    VOD;

    /** Channels and running programs play live, past programs as catch-up. */
    public static PlayMode getDefault(CommonInfo item) {
        // Checked first because a recording is also a TvProgram and would otherwise get LIVE or
        // CUTV.
        if (item instanceof TvRecording) {
            return RECORDING;
        }
        if (item instanceof TvChannel) {
            return LIVE;
        }
        if (item instanceof TvProgram) {
            return ((TvProgram) item).isCurrentlyRunning() ? LIVE : CUTV;
        }
        return VOD;
    }
}
