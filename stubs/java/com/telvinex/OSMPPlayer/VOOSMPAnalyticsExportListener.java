// Stand-in for the player SDK's analytics-export listener: told when an export packet is ready.
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsExportListener {
    void onVOAnalyticsEvent();
}
