// Stand-in for the player SDK's DRM licence manager given to an open (VOOSMPOpenParam).
package com.telvinex.OSMPPlayer;

import java.util.HashMap;

public interface VOOSMPDrmLicenseManager {
    /** DRM_TYPE, LA_URL (the licence server), CUSTOM_DATA, LICENSE_RETRIEVER. */
    void addPreference(HashMap<String, Object> preferences);
}
