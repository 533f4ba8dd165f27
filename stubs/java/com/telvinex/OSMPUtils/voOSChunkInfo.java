// Stand-in for the player SDK's chunk information that may come with an event.
package com.telvinex.OSMPUtils;

public interface voOSChunkInfo {
    long PeriodSequenceNumber();

    String Url();

    long StartTime();

    long Duration();
}
