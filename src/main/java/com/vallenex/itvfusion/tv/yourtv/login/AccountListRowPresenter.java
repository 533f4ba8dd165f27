package com.vallenex.itvfusion.tv.yourtv.login;

import android.view.ViewGroup;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * The row of account cards. It keeps the row view holder it created, because the holder that
 * onCreateViewHolder returns wraps it in a container.
 */
public class AccountListRowPresenter extends ListRowPresenter {
    private ListRowPresenter.ViewHolder createdRowViewHolder;

    public AccountListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        createdRowViewHolder = (ListRowPresenter.ViewHolder) super.createRowViewHolder(parent);
        return createdRowViewHolder;
    }

    public ListRowPresenter.ViewHolder getCreatedRowViewHolder() {
        return createdRowViewHolder;
    }
}
