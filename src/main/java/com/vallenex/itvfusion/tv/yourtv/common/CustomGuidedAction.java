/*
 * Carries a hint text resource and input filters for the editable title of a guided action. The
 * Builder collects both along with the usual GuidedAction values, and build copies them into
 * package-private fields that CustomGuidedStepFragment's stylist reads when it binds the action.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.content.Context;
import android.text.InputFilter;

import androidx.annotation.StringRes;
import androidx.leanback.widget.GuidedAction;

/**
 * A GuidedAction with a hint and input filters for its editable title; CustomGuidedStepFragment's
 * stylist applies them.
 */
public class CustomGuidedAction extends GuidedAction {
    /**
     * 0 means no hint, and the stylist then leaves the title's hint as it is.
     */
    @StringRes
    int titleHint;
    /**
     * null leaves the title view's filters untouched.
     */
    InputFilter[] editTextFilters;

    public static class Builder extends GuidedAction.BuilderBase<Builder> {
        @StringRes
        private int titleHint;
        private InputFilter[] editTextFilters;

        public Builder(Context context) {
            super(context);
        }

        public Builder titleHint(@StringRes int titleHint) {
            this.titleHint = titleHint;
            return this;
        }

        public Builder setEditTextFilters(InputFilter[] editTextFilters) {
            this.editTextFilters = editTextFilters;
            return this;
        }

        public CustomGuidedAction build() {
            CustomGuidedAction action = new CustomGuidedAction();
            // The standard GuidedAction values are applied first, and the hint and filters are
            // added after them.
            applyValues(action);
            action.titleHint = titleHint;
            action.editTextFilters = editTextFilters;
            return action;
        }
    }
}
