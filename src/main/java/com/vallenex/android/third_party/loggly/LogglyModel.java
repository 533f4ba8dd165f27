package com.vallenex.android.third_party.loggly;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** One report to the remote log: the app's state and the error it tells of. */
public class LogglyModel {
    public static class Error {
        public String code;
        public String name;
        /** LOW, MEDIUM or HIGH. */
        public String level;
        public String apiName;
    }

    public final Error error = new Error();
    private final JSONObject player = new JSONObject();

    /** A player error: its versions, the account and device, the content and its URL. */
    public static LogglyModel forPlayer(String playerVersion, String drmVersion, SessionDataManager sessionData, CommonInfo video,
                                        String url, String errorCode, String eventName, String level, String apiName) {
        LogglyModel model = new LogglyModel();
        try {
            model.player.put("playerVersion", playerVersion).put("drmVersion", drmVersion).put("url", url)
                    .put("contentId", video != null ? video.getContentId() : null)
                    .put("customerId", sessionData != null ? sessionData.getCustomerId() : null)
                    .put("deviceId", sessionData != null ? sessionData.getDeviceId() : null);
        } catch (JSONException ignore) {
            // keys are never null
        }
        model.error.code = errorCode;
        model.error.name = eventName;
        model.error.level = level;
        model.error.apiName = apiName;
        return model;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("player", player).put("error", new JSONObject().put("code", error.code)
                .put("name", error.name).put("level", error.level).put("api", error.apiName));
    }
}
