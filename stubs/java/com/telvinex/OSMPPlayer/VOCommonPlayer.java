// Stand-in for the player SDK's player interface: only the members the app calls.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayer {
    void setPlayerConfig(Object config);

    String getDRMUniqueIdentifier();

    String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module);

    /** The JSON array of analytics items gathered since the last call, or null when none. */
    String getAnalyticsExportPacket();

    VOOSMPType.VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable);

    /** The one listener told when an export packet is ready; null removes it. */
    VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener);
}
