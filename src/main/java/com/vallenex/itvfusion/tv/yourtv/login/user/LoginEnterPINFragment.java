/*
 * Collects a new numeric user PIN as one step of a login wizard. onCreate fills in the input
 * settings inherited from LoginInputFragment: title, a platform-dependent hint, an error text and
 * a length filter. onValueEdited checks the entered text, stores it on the shared user object and
 * adds the confirm-PIN step, which gets the same listener and user.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.regex.Pattern;

public class LoginEnterPINFragment extends LoginInputFragment {

    private UserAccountObject defaultsUser;
    private OnWizardFinishListener listener;

    /**
     * Fields are set directly on the new instance, and defaultsUser must be non-null because
     * onValueEdited writes the PIN into it.
     */
    public static LoginEnterPINFragment newInstance(OnWizardFinishListener listener, UserAccountObject defaultsUser) {
        LoginEnterPINFragment fragment = new LoginEnterPINFragment();
        fragment.listener = listener;
        fragment.defaultsUser = defaultsUser;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        title = R.string.set_user_pin;
        // Fire TV devices get their own hint text; all other devices share the generic PIN hint.
        if (TvUtils.isFireTV(getActivity())) {
            actionHint = R.string.new_pin_hint_ftv;
        } else {
            actionHint = R.string.pin_hint;
        }
        errorHint = R.string.error_pin_could_not_be_empty;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String inputText) {
        // The whole text must be one or more digits, so "" and "12a" fail while "0420" passes, and
        // the leading zero is kept because the PIN is stored as a string.
        if(Pattern.matches("\\d+", inputText)) {
            defaultsUser.setPIN(inputText);
            add(getActivity().getSupportFragmentManager(),
                    LoginConfirmPINFragment.newInstance(listener, defaultsUser));
            return 6L;
        } else {
            // Non-digit input shows a format error, stores nothing and adds no step.
            showError(R.string.change_pin_format_error);
            return 1L;
        }
    }
}
