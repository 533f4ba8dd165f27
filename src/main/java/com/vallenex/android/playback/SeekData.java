/*
 * Fixed seek layout of the current content, read by the thumbnail code. A position divided by
 * seekIntervalMillis gives its index in offsets; for example, 25000 with an interval of 10000
 * gives index 2.
 */
package com.vallenex.android.playback;

import com.vallenex.android.interfaces.PlayMode;

/** Seek steps of the current content; times in milliseconds. */
public class SeekData {
    final int seekIntervalMillis;
    final long[] offsets;
    final PlayMode mode;
    final long padin;
    final long padout;
    final long playerDuration;

    public SeekData(int seekIntervalMillis, long[] offsets, PlayMode mode, long padin, long padout, long playerDuration) {
        this.seekIntervalMillis = seekIntervalMillis;
        this.offsets = offsets;
        this.mode = mode;
        this.padin = padin;
        this.padout = padout;
        this.playerDuration = playerDuration;
    }
}
