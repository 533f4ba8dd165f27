package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.PreferenceSetting;

/** The settings of the player analytics shown in full screen. */
public class PlayerAnalyticsSettingsStore {
    /** Whether the player collects its analytics for the full-screen analytics view. */
    public static boolean arePlayerAnalyticsSupported(Context context) {
        return PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.getValueAsBoolean(context);
    }
}
