// Stand-in for the player SDK's player interface: only the members the app calls.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayer {
    void setPlayerConfig(Object config);

    String getDRMUniqueIdentifier();

    String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module);
}
