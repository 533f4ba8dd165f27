package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;

/** A highlight the backend placed in a channel's schedule (marked "highlight"); it is not recorded. */
public class ItvSmartHighlightObject extends ItvScheduleObject {
    public ItvSmartHighlightObject(JSONObject json, TvChannel channel) {
        super(json, channel);
    }
}
