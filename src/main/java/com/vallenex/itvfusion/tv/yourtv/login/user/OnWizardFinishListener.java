package com.vallenex.itvfusion.tv.yourtv.login.user;

import com.vallenex.android.backoffice.UserAccountObject;

/**
 * Receives the user built by the add-user wizard.
 */
public interface OnWizardFinishListener {
    void onFinish(UserAccountObject user);

    boolean shouldShowRatingsScreens();
}
