package com.vallenex.android.backoffice;

import org.json.JSONObject;

/** The backend's full record of an account, as it answers when the account is created. */
public class UserAccountFullInfo extends UserAccountObject {
    public UserAccountFullInfo(JSONObject json) {
        super(json);
    }
}
