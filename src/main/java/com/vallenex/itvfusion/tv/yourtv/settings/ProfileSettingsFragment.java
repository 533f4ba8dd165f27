/*
 * Builds a guided step for one profile. The guidance shows the profile's name, plus a
 * not-deletable note for the main profile, and only other profiles get a Delete action. Delete
 * closes the guided steps and asks the AccountListFragment found under its tag to delete the
 * account.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;

import java.util.List;

/**
 * Settings of one profile, opened from its account card. A sub-profile can be deleted here; the
 * main profile (the first account) cannot.
 */
public class ProfileSettingsFragment extends GuidedStepSupportFragment {
    /**
     * Marks the delete action so onGuidedActionClicked can recognise it.
     */
    private static final long ACTION_DELETE = 1L;

    private UserAccountObject user;
    private List<UserAccountObject> accounts;

    /** masterPin: the main profile's PIN, already checked or not needed; the deletion itself asks none. */
    public static ProfileSettingsFragment newInstance(UserAccountObject user, String masterPin, List<UserAccountObject> accounts) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        fragment.user = user;
        fragment.accounts = accounts;
        return fragment;
    }

    private boolean isMainProfile() {
        // A profile is main when its account id matches the first entry's; with a null or empty
        // list no profile counts as main, so Delete is offered.
        return accounts != null && !accounts.isEmpty() && TextUtils.equals(accounts.get(0).getAccountId(), user.getAccountId());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String description = isMainProfile() ? getString(R.string.main_profile_not_deletable) : null;
        return new GuidanceStylist.Guidance(user.getName(), description, getString(R.string.profile_settings), null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        if (!isMainProfile()) {
            actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_DELETE).title(R.string.delete_profile).build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_DELETE) {
            // Looked up before the guided steps finish, while this fragment still has its
            // activity; if no fragment, or another type, is under that tag, nothing is deleted.
            Fragment accountList = getActivity().getSupportFragmentManager().findFragmentByTag(AccountListFragment.TAG);
            finishGuidedStepSupportFragments();
            if (accountList instanceof AccountListFragment) {
                ((AccountListFragment) accountList).deleteUser(user.getAccountId());
            }
        }
    }
}
