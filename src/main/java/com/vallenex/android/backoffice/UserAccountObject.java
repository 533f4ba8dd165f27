package com.vallenex.android.backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One account (profile) of the customer as the backend lists it. An empty account id stands for an account not created yet. */
public class UserAccountObject {
    private String accountId = "";
    private String name = "";
    private String pin = "";
    private String password = "";
    private boolean loginRequired;
    private boolean primary;

    public UserAccountObject() {
    }

    /** With asNewAccount the copy is the template of a new account: it keeps the settings but not the id, name, PIN or primary flag. */
    public UserAccountObject(UserAccountObject other, boolean asNewAccount) {
        loginRequired = other.loginRequired;
        if (!asNewAccount) {
            accountId = other.accountId;
            name = other.name;
            pin = other.pin;
            password = other.password;
            primary = other.primary;
        }
    }

    public UserAccountObject(JSONObject json) {
        accountId = json.optString("accountId");
        name = json.optString("name");
        pin = json.optString("pin");
        password = json.optString("password");
        loginRequired = json.optBoolean("loginRequired");
        primary = json.optBoolean("primary");
    }

    /** With primaryFirst the primary account is moved to the front of the list. */
    public static List<UserAccountObject> parseFromJSONArray(JSONArray array, boolean primaryFirst) throws JSONException {
        List<UserAccountObject> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            UserAccountObject account = new UserAccountObject(array.getJSONObject(i));
            accounts.add(primaryFirst && account.primary ? 0 : accounts.size(), account);
        }
        return accounts;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("accountId", accountId).put("name", name).put("pin", pin)
                .put("password", password).put("loginRequired", loginRequired).put("primary", primary);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPIN() {
        return pin;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }

    public String getPassword() {
        return password;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public String toString() {
        return "UserAccountObject{" + accountId + ", " + name + "}";
    }
}
