package com.vallenex.android.interfaces;

import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;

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

    /** The program's recording task; null when it is not recorded. */
    Promise<RecordingsDataManager_v3.RecordChunk> getFutureTaskPromise();
}
