// Stand-in for the player SDK's chunk information that may come with an event.
package com.telvinex.OSMPPlayer;

public interface VOOSMPChunkInfo {
    int getErrorCode();

    String getURL();
}
