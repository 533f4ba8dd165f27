package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.utils.ItvLog;

/**
 * Stand-in for the Google Analytics tracker: that service is not part of this build, so the screen
 * views it receives from the session's analytics events are only logged.
 */
public class GoogleAnalyticsManager implements AnalyticsEventListenerImpl.Listener {
    private static final String TAG = "GoogleAnalyticsManager";
    private final int trackerConfig;
    private final DeviceFollowData.DeviceType deviceType;

    public GoogleAnalyticsManager(Context context, AnalyticsEventListenerImpl analytics, int trackerConfig,
                                  DeviceFollowData.DeviceType deviceType) {
        this.trackerConfig = trackerConfig;
        this.deviceType = deviceType;
        analytics.addListener(this);
    }

    @Override
    public void onScreenPresented(String screenName) {
        ItvLog.d(TAG, "screen view " + screenName + " (" + deviceType + ", tracker " + trackerConfig + ")");
    }
}
