/*
 * Stores at most one message, as JSON text under a single key in private shared preferences, so
 * each save replaces the previous one. take reads the message and removes it, so it is handed out
 * once. The singleton is created lazily from the application instance.
 */
package com.vallenex.android.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the last pushed message so that it can be shown on the next launch. */
public class PushNotificationsCache {
    private static final String TAG = "PushNotificationsCache";
    private static final String PREFS = "push_notifications";
    private static final String KEY_LAST = "last_notification";
    private static PushNotificationsCache instance;
    private final SharedPreferences preferences;

    private PushNotificationsCache(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized PushNotificationsCache getInstance() {
        if (instance == null) {
            instance = new PushNotificationsCache(ItvFusionApp.getInstance());
        }
        return instance;
    }

    public void save(PushNotificationPayload payload) {
        try {
            // apply writes to disk in the background, but the in-memory preferences hold the new
            // value at once, so an immediate take sees it.
            preferences.edit().putString(KEY_LAST, payload.toJSON().toString()).apply();
        } catch (JSONException e) {
            ItvLog.w(TAG, "Notification not cached", e);
        }
    }

    /** Returns and forgets the cached message (the one the next launch shows), or null. */
    public PushNotificationPayload take() {
        String json = preferences.getString(KEY_LAST, null);
        if (json == null) {
            return null;
        }
        // The key is removed before parsing, so an unreadable entry is discarded too instead of
        // failing on every launch.
        preferences.edit().remove(KEY_LAST).apply();
        try {
            return PushNotificationPayload.fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            ItvLog.w(TAG, "Cached notification unreadable", e);
            return null;
        }
    }
}
