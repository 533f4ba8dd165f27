package com.vallenex.android.utils;

import android.content.SharedPreferences;

/** What the login preferences remember: whether a user is logged in and which account logged in last. */
public class LoginUtils {
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_LAST_ACCOUNT_ID = "last_logged_account_id";
    private static final String KEY_AUTO_LOGIN_LAST_ACCOUNT = "auto_login_last_logged_account";

    public static boolean isLoggedIn(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(SharedPreferences prefs, boolean loggedIn) {
        prefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public static String getLastLoggedAccountId(SharedPreferences prefs) {
        return prefs.getString(KEY_LAST_ACCOUNT_ID, null);
    }

    public static void setLastLoggedAccountId(SharedPreferences prefs, String accountId) {
        prefs.edit().putString(KEY_LAST_ACCOUNT_ID, accountId).apply();
    }

    public static void clearLastLoggedUser(SharedPreferences prefs) {
        prefs.edit().remove(KEY_LAST_ACCOUNT_ID).apply();
    }

    /**
     * Whether the account screen logs the last logged account in by itself at start. Its "do not show this screen"
     * switch does not set this: the switch stores notShowSwitchUserScreenOnResume.
     */
    public static boolean isAutoLoginLastLoggedAccount(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_AUTO_LOGIN_LAST_ACCOUNT, false);
    }
}
