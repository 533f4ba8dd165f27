package com.vallenex.android.itvfusion.devices;

/**
 * Names the conditional-access (DRM) library of this device flavor. The session is handed an
 * instance at start; PlayerFeatures loads the library by this name.
 */
public class CasIdProvider {
    private static final String DRM_LIBRARY_SO_NAME = "casdrm";

    /** Bare library name for System.loadLibrary (lib&lt;name&gt;.so). */
    public static String getDRMLibrarySOName() {
        return DRM_LIBRARY_SO_NAME;
    }

    /** The DRM library (and its API) the player uses for HLS streams. */
    public static String getHLSDRMLibraryName() {
        return "casdrm_hls";
    }

    public static String getHLSDRMLibraryAPIName() {
        return "getDrmApi";
    }

    /** The DRM library (and its API) the player uses for DASH streams. */
    public static String getDASHDRMLibraryName() {
        return "casdrm_dash";
    }

    public static String getDASHDRMLibraryAPIName() {
        return "getDrmApi";
    }
}
