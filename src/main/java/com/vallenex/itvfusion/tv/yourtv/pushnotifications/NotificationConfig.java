package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.app.Activity;
import android.content.Intent;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotificationsCache;

/** Shows a pushed message over the given activity. */
public class NotificationConfig {
    public static void showNotification(Activity activity, PushNotificationPayload payload) {
        if (activity == null || payload == null) {
            return;
        }
        // shown now, so the next launch does not show it again
        PushNotificationsCache.getInstance().take();
        Intent intent = new Intent(activity, PushNotificationActivity.class)
                .putExtra(PushNotificationActivity.EXTRA_TITLE, payload.title)
                .putExtra(PushNotificationActivity.EXTRA_BODY, payload.body);
        activity.startActivity(intent);
    }

    /** Shows the message cached while the app was not in front (the show_on_next_launch policy), if any. */
    public static void showCachedNotification(Activity activity) {
        showNotification(activity, PushNotificationsCache.getInstance().take());
    }
}
