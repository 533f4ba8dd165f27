package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * One step of the user wizard: a title and a single editable field. Subclasses set the fields
 * below in onCreate (after super.onCreate is fine: the action and the guidance are built when the
 * view is created) and check the entered text in onValueEdited.
 */
public abstract class LoginInputFragment extends CustomGuidedStepFragment {
    protected int inputType = InputType.TYPE_CLASS_TEXT;
    @StringRes
    protected int title;
    @StringRes
    protected int actionHint;
    /** Shown for empty input; 0 hands empty input to onValueEdited. */
    @StringRes
    protected int errorHint;
    protected InputFilter[] editTextFilters;

    /** The PIN input type: masked digits, masked text on Fire TV. */
    protected int getInputType() {
        return TvUtils.isFireTV(getActivity()) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    /** @return the id of the action to move to, as onGuidedActionEditedAndProceed */
    protected abstract long onValueEdited(String inputText);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActions().isEmpty()) {
            GuidedAction action = new CustomGuidedAction.Builder(getActivity())
                    .editable(true)
                    .inputType(inputType)
                    .editInputType(inputType)
                    .title("")
                    .titleHint(actionHint)
                    .setEditTextFilters(editTextFilters)
                    .build();
            getActions().add(action);
            notifyActionsChanged();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        String value = action.getTitle() == null ? "" : action.getTitle().toString().trim();
        if (TextUtils.isEmpty(value) && errorHint != 0) {
            showError(errorHint);
            return 1L;
        }
        return onValueEdited(value);
    }

    /** Errors appear in the breadcrumb view, replacing its previous text. */
    protected void showError(@StringRes int resId) {
        getGuidanceStylist().getBreadcrumbView().setText(resId);
    }
}
