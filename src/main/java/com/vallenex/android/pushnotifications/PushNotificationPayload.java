/*
 * Fixed message data built through Builder. toJSON and fromJSON convert it to and from a JSON
 * object with the same keys, so a stored payload reads back with the same fields. Builder strings
 * left unset stay null, and sentDate defaults to 0.
 */
package com.vallenex.android.pushnotifications;

import org.json.JSONException;
import org.json.JSONObject;

/** One pushed message, as shown to the user. */
public class PushNotificationPayload {
    public final String title;
    public final String body;
    public final String smallIcon;
    public final String largeIcon;
    public final String image;
    public final long sentDate;

    /**
     * Copies the builder's values, so changing the builder afterwards does not alter a built
     * payload.
     */
    private PushNotificationPayload(Builder builder) {
        title = builder.title;
        body = builder.body;
        smallIcon = builder.smallIcon;
        largeIcon = builder.largeIcon;
        image = builder.image;
        sentDate = builder.sentDate;
    }

    JSONObject toJSON() throws JSONException {
        // org.json's put with a null value removes the key instead of storing it, so null fields
        // are simply absent from the JSON.
        return new JSONObject().put("title", title).put("body", body).put("smallIcon", smallIcon)
                .put("largeIcon", largeIcon).put("image", image).put("sentDate", sentDate);
    }

    static PushNotificationPayload fromJSON(JSONObject json) {
        // optString with a null fallback turns an absent key back into null, so null fields
        // survive a round trip; a missing or non-numeric sentDate reads as 0.
        return new Builder().setTitle(json.optString("title", null)).setBody(json.optString("body", null))
                .setSmallIcon(json.optString("smallIcon", null)).setLargeIcon(json.optString("largeIcon", null))
                .setImage(json.optString("image", null)).setSentDate(json.optLong("sentDate")).build();
    }

    public static class Builder {
        private String title;
        private String body;
        private String smallIcon;
        private String largeIcon;
        private String image;
        private long sentDate;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setSmallIcon(String smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder setLargeIcon(String largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setSentDate(long sentDate) {
            this.sentDate = sentDate;
            return this;
        }

        public PushNotificationPayload build() {
            return new PushNotificationPayload(this);
        }
    }
}
