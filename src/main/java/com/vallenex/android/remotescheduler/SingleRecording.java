package com.vallenex.android.remotescheduler;

import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;

/** A recording of one program of the schedule. */
public interface SingleRecording extends TvRecording {
    /** The recorded program as the schedule has it. */
    TvProgram getSchedule();
}
