package com.vallenex.android.interfaces;

/** A scheduled program of a channel. Times are UTC milliseconds. */
public interface TvProgram extends CommonInfo {
    TvChannel getChannel();

    long getStartDateTime();

    long getEndDateTime();

    /** Duration in seconds. */
    int getDuration();

    boolean isCurrentlyRunning();

    boolean isRestartTrickplayEnabled();

    boolean isCatchupTrickplayEnabled();
}
