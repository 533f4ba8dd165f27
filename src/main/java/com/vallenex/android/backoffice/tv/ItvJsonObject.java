package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** A content item as the backend described it in JSON; items of one type and id are equal. */
public abstract class ItvJsonObject implements CommonInfo {
    protected final JSONObject json;

    protected ItvJsonObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        return json;
    }

    /** Writes a value into the item's JSON. */
    protected synchronized void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getContentId() {
        return json.optString("id");
    }

    @Override
    public String getTitle() {
        return json.optString("title");
    }

    @Override
    public String getDescription() {
        return json.optString("description");
    }

    /** Restricted by the account's parental settings (the backend's verdict). */
    @Override
    public boolean isRestricted() {
        return json.optBoolean("restricted");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItvJsonObject && ((ItvJsonObject) o).getType() == getType() && ((ItvJsonObject) o).getContentId().equals(getContentId());
    }

    @Override
    public int hashCode() {
        return getContentId().hashCode();
    }

    @Override
    public String toString() {
        return getType() + " " + getContentId() + " " + getTitle();
    }
}
