// Stand-in for the player SDK's analytics export listener: the player calls it when an export packet is ready.
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsExportListener {
    /** A packet is ready; the listener reads it with VOCommonPlayer.getAnalyticsExportPacket(). */
    void onVOAnalyticsEvent();
}
