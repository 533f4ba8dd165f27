/*
 * Connects the app's push-notification abstraction to the OneSignal SDK. When the class is loaded,
 * a static initializer registers its single instance with PushNotifications. init must run before
 * the other methods: it sets the app id and configures the SDK, then installs a foreground
 * handler. When a listener is set, that handler turns each incoming notification into a
 * PushNotificationPayload and stops OneSignal from showing it; otherwise it lets OneSignal display
 * it. The remaining methods pass tags, email, push enable/disable and email logout straight to
 * OneSignal.
 */
package com.vallenex.lib.pushnotifications;

import android.content.Context;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsHandler;
import com.vallenex.android.utils.ItvLog;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalPushNotificationsHandler extends PushNotificationsHandler {
    public static final String TAG = "OneSignalPushNotificationsHandler";

    static {
        ItvLog.d(TAG, "OneSignal integration");
        // Registration happens only when something loads this class, and the private constructor
        // keeps this the only instance.
        PushNotifications.setImpl(new OneSignalPushNotificationsHandler());
    }

    private OneSignalPushNotificationsHandler() {}
    
    @Override
    public void init(Context context) {
        OneSignal.setAppId(context.getString(R.string.one_signal_app_id));
        OneSignal.initWithContext(context);
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
        OneSignal.setLocationShared(false);
        
        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
            @Override
            public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {
                OSNotification notification = notificationReceivedEvent.getNotification();

                if (listener != null) {
                    // sentDate stays 0 when the raw payload is not valid JSON or has no
                    // "google.sent_time" key, so the payload is still delivered, just without a
                    // send time.
                    long sentDate = 0;
                    try {
                        JSONObject payloadJSON = new JSONObject(notification.getRawPayload());
                        sentDate = payloadJSON.optLong("google.sent_time", 0);
                    } catch (JSONException e) {
                        ItvLog.w(TAG, "Unable to parse raw payload!", e);
                    }

                    listener.onNotificationReceived(OneSignalPushNotificationsHandler.this,
                            new PushNotificationPayload.Builder()
                                    .setTitle(notification.getTitle())
                                    .setBody(notification.getBody())
                                    .setSmallIcon(notification.getSmallIcon())
                                    .setLargeIcon(notification.getLargeIcon())
                                    .setImage(notification.getBigPicture())
                                    .setSentDate(sentDate)
                                    .build());
                    // Completing with null tells OneSignal not to display the notification,
                    // because the listener now owns it; the else branch passes the notification
                    // back so the SDK shows it as usual.
                    notificationReceivedEvent.complete(null);
                } else {
                    notificationReceivedEvent.complete(notification);
                }
            }
        });
    }

    @Override
    public void sendTags(JSONObject tags) {
        // The call is asynchronous and its outcome is only logged, so callers get no success or
        // failure signal.
        OneSignal.sendTags(tags, new OneSignal.ChangeTagsUpdateHandler() {
            @Override
            public void onSuccess(JSONObject inputTags) {
                ItvLog.d(TAG, "sendOneSignalTags() successfully set: tags = [" + inputTags + "]");
            }

            @Override
            public void onFailure(OneSignal.SendTagsError error) {
                ItvLog.w(TAG, "sendOneSignalTags() failed with: error = [" + error.getMessage() + "]");
            }
        });
    }

    @Override
    public void logout() {
        OneSignal.logoutEmail();
    }

    @Override
    public void subscribe() {
        // disablePush(false) re-enables push for this device; unsubscribe passes true to turn it
        // off.
        OneSignal.disablePush(false);
    }

    @Override
    public void unsubscribe() {
        OneSignal.disablePush(true);
    }

    @Override
    public void setEmail(String email) {
        OneSignal.setEmail(email);
    }
}
