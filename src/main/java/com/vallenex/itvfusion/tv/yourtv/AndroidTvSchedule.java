package com.vallenex.itvfusion.tv.yourtv;

import com.vallenex.android.backoffice.tv.ItvScheduleObject;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;

/** The TV guide's schedule browse class of this app, handed to EpgDataManager at session creation: its programs. */
public class AndroidTvSchedule extends ItvScheduleObject {
    public AndroidTvSchedule(JSONObject json, TvChannel channel) {
        super(json, channel);
    }
}
