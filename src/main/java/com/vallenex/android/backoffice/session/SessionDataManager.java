package com.vallenex.android.backoffice.session;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.utils.DetailedInfoProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/** The data of the session the backend opened for one account on this device. */
public class SessionDataManager {
    public enum UsernameType {
        ACCOUNT_ID
    }

    private final JSONObject session;
    private final DetailedInfoProvider infoProvider = new DetailedInfoProvider();

    public SessionDataManager(JSONObject session) {
        this.session = session;
    }

    public String getDeviceId() {
        return session.optString("deviceId");
    }

    public String getCustomerId() {
        return session.optString("customerId");
    }

    public String getAccountId() {
        return session.optString("accountId");
    }

    /** Whether the customer has the multiscreen service (commands from other screens). */
    public boolean hasMSCS() {
        return session.optBoolean("mscs");
    }

    /** This device's address as the backend sees it. */
    public String getIpAddress() {
        return session.optString("ipAddress");
    }

    /** The client of the backend that opened this session. */
    public ItvEdgeManager getEdgeManager() {
        return ItvSession.getInstance().getEdgeManager();
    }

    /** The account's audio languages (ISO 639-2 codes), most preferred first; null when it has none. */
    public String[] getPreferredAudio() {
        return getPreferredLanguages("audio");
    }

    /** The account's subtitle languages, as getPreferredAudio(). */
    public String[] getPreferredSubtitles() {
        return getPreferredLanguages("subtitles");
    }

    private String[] getPreferredLanguages(String kind) {
        JSONObject languages = session.optJSONObject("preferredLanguages");
        JSONArray codes = languages != null ? languages.optJSONArray(kind) : null;
        if (codes == null) {
            return null;
        }
        String[] result = new String[codes.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.optString(i);
        }
        return result;
    }

    /** Whether the account may play content (else its items open details). */
    public boolean hasPlayback() {
        return session.optBoolean("playback");
    }

    public DetailedInfoProvider getInfoProvider() {
        return infoProvider;
    }
}
