package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.app.Activity;
import android.content.Intent;

import com.vallenex.android.pushnotifications.PushNotificationPayload;

/** Shows a pushed message over the given activity. */
public class NotificationConfig {
    public static void showNotification(Activity activity, PushNotificationPayload payload) {
        if (activity == null || payload == null) {
            return;
        }
        Intent intent = new Intent(activity, PushNotificationActivity.class)
                .putExtra(PushNotificationActivity.EXTRA_TITLE, payload.title)
                .putExtra(PushNotificationActivity.EXTRA_BODY, payload.body);
        activity.startActivity(intent);
    }
}
