package com.vallenex.android.playback;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.PreferenceSetting;

/** How seeking, fast forward and rewind work, as the settings say. */
public class ConfigSeekForwardRewind {
    /** Whether seeking and fast forward/rewind show thumbnails (and the player requests them). */
    public static boolean useThumbnails() {
        return PreferenceSetting.SEEK_FFW_REWIND_SHOW_THUMBS.getValueAsBoolean(ItvFusionApp.getInstance());
    }
}
