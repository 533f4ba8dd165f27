/*
 * Guided-step screen that asks for a PIN in a single editable field and compares it with the PIN
 * given to newInstance. On a match it calls the listener; otherwise it writes an error into the
 * breadcrumb. setHelpTexts replaces the default title, hint and error resources, and subclasses
 * can change the input type and initial value through the protected hooks.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class CheckLoginPINFragment extends CustomGuidedStepFragment {
    private static final String TAG = CheckLoginPINFragment.class.getSimpleName();

    private static final String ARG_ACCOUNT_PIN = TAG + ".ARG_ACCOUNT_PIN";

    /**
     * Numeric keyboard with password masking, used on every device except Fire TV.
     */
    private static final int INPUT_TYPE_PIN = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    private OnPinConfirmationListener listener;

    private int title = R.string.pin_request_title;
    private int actionHint = R.string.account_chooser_pin_hint;
    private int errorHint = R.string.account_chooser_incorrect_pin;

    public static CheckLoginPINFragment newInstance(String accountPIN, OnPinConfirmationListener listener) {
        final CheckLoginPINFragment f = new CheckLoginPINFragment();
        // The listener is kept in a field, while the PIN goes into the arguments bundle that
        // getAccountPin reads.
        f.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString(ARG_ACCOUNT_PIN, accountPIN);
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int inputType = getInputType();
        // Display and editing use the same input type; the field starts with getInputDefaultValue
        // and its length is capped by the PIN filter.
        GuidedAction action = new CustomGuidedAction.Builder(getActivity())
                .editable(true)
                .inputType(inputType)
                .editInputType(inputType)
                .title(getInputDefaultValue())
                .titleHint(actionHint)
                .setEditTextFilters(UserValidator.getPinMaxLengthFilter())
                .build();
        getActions().add(action);
        notifyActionsChanged();
        AnalyticsEventListenerImpl.screenPresented("PINUser");
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // A title of 0 falls back to the hint, so setHelpTexts(0, hint, error) shows the hint text
        // as the heading. setHelpTexts only changes the heading if it is called before the
        // guidance is created.
        if (title == 0) {
            title = actionHint;
        }
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        String enteredPin = action.getTitle().toString().trim();
        // Surrounding whitespace is dropped first. An empty entry, a different entry or a missing
        // stored PIN (equals against null is false) shows the error and keeps the screen open.
        if (TextUtils.isEmpty(enteredPin) || !enteredPin.equals(getAccountPin())) {
            showError(errorHint);
        } else {
            TvUtils.hideKeyboard(getView());
            listener.onSuccess();
        }

        return 1L;
    }

    public void setHelpTexts(int title, int actionHint, int errorHint) {
        this.title = title;
        this.actionHint = actionHint;
        this.errorHint = errorHint;
    }

    private String getAccountPin() {
        return getArguments().getString(ARG_ACCOUNT_PIN);
    }

    protected void showError(int resId) {
        getGuidanceStylist().getBreadcrumbView().setText(resId);
    }

    protected int getInputType() {
        // Fire TV gets a text password keyboard, so letters can be typed there, but the comparison
        // is still an exact string match.
        return TvUtils.isFireTV(getActivity()) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : INPUT_TYPE_PIN;
    }

    protected String getInputDefaultValue() {
        return "";
    }

    @Override
    public void onDestroyView() {
        // Hidden before super so that getView still returns the fragment's view.
        TvUtils.hideKeyboard(getView());
        super.onDestroyView();
    }
}
