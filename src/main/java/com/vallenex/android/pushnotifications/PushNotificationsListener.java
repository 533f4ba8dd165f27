/*
 * Callback the notifications handler calls with each push payload it receives.
 */
package com.vallenex.android.pushnotifications;

public interface PushNotificationsListener {
    void onNotificationReceived(PushNotificationsHandler pushNotificationsHandler, PushNotificationPayload pushNotificationPayload);
}
