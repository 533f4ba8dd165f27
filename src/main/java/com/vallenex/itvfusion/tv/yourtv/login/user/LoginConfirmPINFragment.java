/*
 * Last wizard step: asks for the PIN again and compares it with the PIN already stored on the user
 * object. On a mismatch it shows error_pin_mismatch and stays on the step. On a match it hides the
 * keyboard, closes the wizard's guided steps, and only then hands the user to the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * Last step of the add-user wizard: the PIN again. A match closes the wizard and hands the user
 * to the listener.
 */
public class LoginConfirmPINFragment extends LoginInputFragment {
    private UserAccountObject user;
    private OnWizardFinishListener listener;

    public static LoginConfirmPINFragment newInstance(OnWizardFinishListener listener, UserAccountObject user) {
        LoginConfirmPINFragment fragment = new LoginConfirmPINFragment();
        fragment.listener = listener;
        fragment.user = user;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        title = R.string.confirm_user_pin;
        // Fire TV gets its own hint, matching the masked text input it uses there.
        actionHint = TvUtils.isFireTV(getActivity()) ? R.string.new_pin_hint_ftv : R.string.pin_hint;
        // Empty input shows this error before any comparison is made.
        errorHint = R.string.error_pin_could_not_be_empty;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String inputText) {
        if (!inputText.equals(user.getPIN())) {
            showError(R.string.error_pin_mismatch);
            return 1L;
        }
        TvUtils.hideKeyboard(getView());
        // The wizard closes before onFinish, so the listener acts on the screen below it.
        finishGuidedStepSupportFragments();
        listener.onFinish(user);
        return 6L;
    }
}
