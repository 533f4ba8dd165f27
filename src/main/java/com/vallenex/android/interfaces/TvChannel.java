package com.vallenex.android.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface TvChannel extends Playable {
    /** The channel itself, a program's channel, or null for other items. */
    static TvChannel getChannel(CommonInfo item) {
        if (item instanceof TvChannel) {
            return (TvChannel) item;
        }
        return item instanceof TvProgram ? ((TvProgram) item).getChannel() : null;
    }

    int getChannelId();

    /** Number as shown to the user. */
    String getChannelNumber();

    int getChannelIntNumber();

    JSONObject toJSON() throws JSONException;
}
