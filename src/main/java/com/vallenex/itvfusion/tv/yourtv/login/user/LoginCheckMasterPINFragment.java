/*
 * First wizard step: asks for a PIN and compares it with the master PIN passed to newInstance. On
 * a match with an edited user, ProfileSettingsFragment opens with that user, the master PIN and
 * the accounts. Without an edited user, LoginEnterNameFragment continues the add-user wizard with
 * the listener and the default user. Every input is held in plain fields set by newInstance.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;

import java.util.List;

/**
 * First step of adding a user and of editing a protected profile: the main profile's PIN. Then
 * the add-user wizard goes on with the name, or the edited user's settings open.
 */
public class LoginCheckMasterPINFragment extends LoginInputFragment {
    private String masterPin;
    private UserAccountObject editedUser;
    private OnWizardFinishListener listener;
    private List<UserAccountObject> accounts;
    private UserAccountObject defaultUser;

    public static LoginCheckMasterPINFragment newInstance(String pin, UserAccountObject editedUser, OnWizardFinishListener listener,
                                                          List<UserAccountObject> accounts, UserAccountObject defaultUser) {
        LoginCheckMasterPINFragment fragment = new LoginCheckMasterPINFragment();
        fragment.masterPin = pin;
        fragment.editedUser = editedUser;
        fragment.listener = listener;
        fragment.accounts = accounts;
        fragment.defaultUser = defaultUser;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the base class's masked PIN input type.
        inputType = getInputType();
        title = R.string.master_pin_title;
        actionHint = R.string.account_chooser_pin_hint;
        errorHint = R.string.account_chooser_incorrect_pin;
        // Caps the field at PIN_MAX_LENGTH characters.
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String inputText) {
        // Plain string comparison. Empty input never gets here, because errorHint is set and the
        // base class rejects it first.
        if (!inputText.equals(masterPin)) {
            showError(R.string.account_chooser_incorrect_pin);
            // Returns the same value the base class uses for rejected empty input.
            return 1L;
        }
        // Whether an edited user was given decides between the two follow-up screens.
        if (editedUser != null) {
            add(getActivity().getSupportFragmentManager(), ProfileSettingsFragment.newInstance(editedUser, masterPin, accounts));
        } else {
            add(getActivity().getSupportFragmentManager(), LoginEnterNameFragment.newInstance(listener, defaultUser));
        }
        // Every successful step of the wizard returns this same value.
        return 6L;
    }
}
