// Stand-in for the player SDK's holder of its enum types: only the constants the app uses.
package com.telvinex.OSMPPlayer;

public class VOOSMPType {
    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK,
        VO_OSMP_MODULE_TYPE_DRM_VENDOR_A
    }

    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE
    }
}
