/*
 * Builds each card in code as a focusable, centered TextView sized by the vod_card dimensions,
 * using the account card's background and text colors. Binding only sets the CommonInfo title, so
 * unbinding has nothing to release.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.R;

/** A card with the item's title: the items of a stripe, the seasons of a series. */
public class CardPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(parent.getResources().getDimensionPixelSize(R.dimen.vod_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.vod_card_height)));
        // Without being focusable, the card could not be selected or clicked with the D-pad.
        view.setFocusable(true);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.account_card_background);
        // A color state list lets the text color follow the card's focus state.
        view.setTextColor(parent.getContext().getColorStateList(R.color.account_card_text));
        view.setTextSize(18);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText(((CommonInfo) item).getTitle());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
