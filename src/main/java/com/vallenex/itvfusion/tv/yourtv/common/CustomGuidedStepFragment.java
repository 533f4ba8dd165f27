/*
 * Guided step whose stylist applies a CustomGuidedAction's hint and input filters to the title
 * view each time the action is bound. It can also hand a changed action list back to the step.
 */
package com.vallenex.itvfusion.tv.yourtv.common;

import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;

/**
 * Guided step whose actions may be CustomGuidedActions (hint and input filters on the title).
 */
public class CustomGuidedStepFragment extends GuidedStepSupportFragment {

    /** Hands the current content of getActions() to the list. */
    public void notifyActionsChanged() {
        // setActions receives a new copy of the current list, and the step's actions are set again
        // from it.
        setActions(new ArrayList<>(getActions()));
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public void onBindViewHolder(ViewHolder vh, GuidedAction action) {
                // The base binding runs first, so the hint and filters set below apply to the view
                // as already bound.
                super.onBindViewHolder(vh, action);
                TextView title = vh.getTitleView();
                // Plain GuidedActions, and holders without a title view, stay as the base stylist
                // bound them.
                if (action instanceof CustomGuidedAction && title != null) {
                    CustomGuidedAction customAction = (CustomGuidedAction) action;
                    if (customAction.titleHint != 0) {
                        title.setHint(customAction.titleHint);
                    }
                    if (customAction.editTextFilters != null) {
                        title.setFilters(customAction.editTextFilters);
                    }
                }
            }
        };
    }
}
