package com.vallenex.android.third_party.loggly;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;

/** Sends reports to the remote log service; that service is not in this build, so the reports are only logged. */
public class LogglyClient {
    private static final String TAG = "LogglyClient";

    public void send(LogglyModel model) {
        try {
            ItvLog.w(TAG, "report " + model.toJSON());
        } catch (JSONException e) {
            ItvLog.e(TAG, "unreadable report", e);
        }
    }
}
