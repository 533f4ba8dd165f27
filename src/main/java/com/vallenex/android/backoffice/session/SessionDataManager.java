package com.vallenex.android.backoffice.session;

import org.json.JSONObject;

/** The data of the session the backend opened for one account on this device. */
public class SessionDataManager {
    public enum UsernameType {
        ACCOUNT_ID
    }

    private final JSONObject session;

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

    /** Whether the account may play content (else its items open details). */
    public boolean hasPlayback() {
        return session.optBoolean("playback");
    }
}
