// Stand-in for the player SDK's chunk sample that may come with an event.
package com.telvinex.OSMPUtils;

public interface voOSChunkSample {
    long getPeriodSequenceNumber();

    long getChunkStartTime();

    long getSampleTime();
}
