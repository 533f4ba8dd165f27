/*
 * Wizard step for the new user's name. The base class trims the input and rejects an empty name
 * with error_name_empty. The accepted name is written into the user passed to newInstance, and
 * that same object goes on to LoginEnterPINFragment.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Add-user wizard: the new user's name.
 */
public class LoginEnterNameFragment extends LoginInputFragment {
    private UserAccountObject defaultsUser;
    private OnWizardFinishListener listener;

    public static LoginEnterNameFragment newInstance(OnWizardFinishListener listener, UserAccountObject defaultsUser) {
        LoginEnterNameFragment fragment = new LoginEnterNameFragment();
        fragment.listener = listener;
        fragment.defaultsUser = defaultsUser;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = R.string.enter_user_name;
        actionHint = R.string.name_hint;
        errorHint = R.string.error_name_empty;
    }

    @Override
    protected long onValueEdited(String inputText) {
        // The defaults user is changed in place, and the following steps share that same object.
        defaultsUser.setName(inputText);
        add(getActivity().getSupportFragmentManager(), LoginEnterPINFragment.newInstance(listener, defaultsUser));
        return 6L;
    }
}
