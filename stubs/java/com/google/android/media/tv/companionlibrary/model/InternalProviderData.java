// Stand-in for the TV companion library's provider data: the playback data a channel or program row keeps in
// TvContract's COLUMN_INTERNAL_PROVIDER_DATA, as JSON. Only the members the app calls.
package com.google.android.media.tv.companionlibrary.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalProviderData {
    /** A value that can't be stored as JSON. */
    public static class ParseException extends JSONException {
        public ParseException(String message) {
            super(message);
        }
    }

    private final JSONObject json = new JSONObject();

    public void setRepeatable(boolean repeatable) {
        set("repeatable", repeatable);
    }

    public void setVideoType(int videoType) {
        set("type", videoType);
    }

    public void setVideoUrl(String videoUrl) {
        set("url", videoUrl);
    }

    public String getVideoUrl() {
        return json.optString("url", null);
    }

    /** Keeps an app's own value under the "custom" object. */
    public InternalProviderData put(String key, Object value) throws ParseException {
        try {
            JSONObject custom = json.optJSONObject("custom");
            if (custom == null) {
                json.put("custom", custom = new JSONObject());
            }
            custom.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new ParseException(e.getMessage());
        }
    }

    private void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The column's bytes. */
    public byte[] toBytes() {
        return json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
