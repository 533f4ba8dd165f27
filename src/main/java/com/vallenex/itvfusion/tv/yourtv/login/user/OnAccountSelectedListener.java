package com.vallenex.itvfusion.tv.yourtv.login.user;

import com.vallenex.android.backoffice.UserAccountObject;

public interface OnAccountSelectedListener {
    /** settingsVisible: the card's settings were chosen instead of the account itself. */
    void onAccountClicked(UserAccountObject userAccountObject, boolean settingsVisible);
}
