// Stand-in for the player SDK's factory of DRM licence managers.
package com.telvinex.OSMPPlayerImpl.OSMPLicenseManager;

import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;

public class VOOSMPLicenseManager {
    /** A licence server would always refuse here, so the manager keeps nothing of what it is given. */
    public static VOOSMPDrmLicenseManager newLicenseManager() {
        return preferences -> {
        };
    }
}
