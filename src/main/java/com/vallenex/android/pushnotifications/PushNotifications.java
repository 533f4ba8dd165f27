/*
 * Static front for push features. init loads the handler class by name, then sets up and starts
 * whatever handler is set. subscribe and sendTags do nothing until a handler is set, so calls made
 * before that, or in builds without the handler, are ignored.
 */
package com.vallenex.android.pushnotifications;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/** Entry point of the push service: the flavor's handler registers itself through setImpl() when its class loads. */
public class PushNotifications {
    private static final String TAG = "PushNotifications";
    private static final String HANDLER_CLASS = "com.vallenex.lib.pushnotifications.OneSignalPushNotificationsHandler";
    private static PushNotificationsHandler impl;

    public static void setImpl(PushNotificationsHandler handler) {
        impl = handler;
    }

    public static void init(Context context, String backgroundPolicy, PushNotificationsListener listener) {
        try {
            // Class.forName initializes the class and runs its static code. If the class is
            // absent, the warning is logged and any handler set earlier through setImpl is still
            // used.
            Class.forName(HANDLER_CLASS);
        } catch (ClassNotFoundException e) {
            ItvLog.w(TAG, "No push notifications handler in this build", e);
        }
        // setup runs before init, so the handler already has its policy and listener when it
        // starts.
        if (impl != null) {
            impl.setup(backgroundPolicy, listener);
            impl.init(context);
        }
    }

    public static void subscribe() {
        if (impl != null) {
            impl.subscribe();
        }
    }

    public static void sendTags(JSONObject tags) {
        if (impl != null) {
            impl.sendTags(tags);
        }
    }
}
