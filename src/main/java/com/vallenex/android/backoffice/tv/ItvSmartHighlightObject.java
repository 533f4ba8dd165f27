package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;

/** A highlight the backend placed in a channel's schedule (marked "highlight"); it is not recorded. */
public class ItvSmartHighlightObject extends ItvScheduleObject {
    public ItvSmartHighlightObject(JSONObject json, TvChannel channel) {
        super(json, channel);
    }

    /** The clip's stream data by key, e.g. "PROTOCOL_DATA_LICENSE_URL"; null when it has none. */
    public Object getProtocolData(String key) {
        JSONObject data = json.optJSONObject("protocolData");
        return data != null ? data.opt(key) : null;
    }

    public boolean isEncrypted() {
        return json.optBoolean("encrypted");
    }
}
