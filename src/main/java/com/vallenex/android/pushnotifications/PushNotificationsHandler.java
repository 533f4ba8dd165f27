/*
 * Base for a push service client. setup is package-private and called by PushNotifications.init;
 * it stores the background policy and listener. The two should methods compare that policy with
 * the constants, and subclasses implement the service calls.
 */
package com.vallenex.android.pushnotifications;

import android.content.Context;

import org.json.JSONObject;

/** A push service's client. The background policy says what happens to a message while the app is not in front. */
public abstract class PushNotificationsHandler {
    public static final String POLICY_SHOW_ON_BACKGROUND = "show_on_background";
    public static final String POLICY_SHOW_ON_NEXT_LAUNCH = "show_on_next_launch";

    protected PushNotificationsListener listener;
    private String backgroundPolicy;

    void setup(String backgroundPolicy, PushNotificationsListener listener) {
        this.backgroundPolicy = backgroundPolicy;
        this.listener = listener;
    }

    public boolean shouldShowNotificationWhenOnBackground() {
        // Calling equals on the constant makes a null or unknown policy answer false to both
        // questions, so neither background display nor next-launch display happens.
        return POLICY_SHOW_ON_BACKGROUND.equals(backgroundPolicy);
    }

    public boolean shouldShowNotificationOnNextLaunch() {
        return POLICY_SHOW_ON_NEXT_LAUNCH.equals(backgroundPolicy);
    }

    public abstract void init(Context context);

    public abstract void sendTags(JSONObject tags);

    public abstract void logout();

    public abstract void subscribe();

    public abstract void unsubscribe();

    public abstract void setEmail(String email);
}
