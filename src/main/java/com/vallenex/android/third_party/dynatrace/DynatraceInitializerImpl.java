package com.vallenex.android.third_party.dynatrace;

import com.vallenex.android.utils.ItvLog;

/** Stand-in for the Dynatrace monitoring start-up: that service is not part of this build, so it only logs. */
public class DynatraceInitializerImpl {
    private static final String TAG = "DynatraceInitializer";

    public void init() {
        ItvLog.d(TAG, "Monitoring service not available in this build");
    }
}
