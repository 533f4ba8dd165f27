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
}
