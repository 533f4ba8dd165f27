/*
 * Implements leanback's TitleViewAdapter.Provider with a horizontal row of badge image and title
 * text. Leanback drives both through the adapter, and showTitle decides whether the text also
 * shows next to a badge.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.TitleViewAdapter;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Title view of the branded screens: the badge, followed by the title text when showTitle(true)
 * (leanback's own TitleView shows only one of the two).
 */
public class BadgeTitleView extends LinearLayout implements TitleViewAdapter.Provider {
    private final ImageView badgeView;
    private final TextView titleView;
    private boolean showTitle;

    /**
     * Leanback pushes the title and the badge through this adapter; each setter reruns
     * updateVisibility, so what is shown follows the latest values. A null search affordance means
     * no search orb.
     */
    private final TitleViewAdapter titleViewAdapter = new TitleViewAdapter() {
        @Override
        public View getSearchAffordanceView() {
            return null;
        }

        @Override
        public void setTitle(CharSequence titleText) {
            titleView.setText(titleText);
            updateVisibility();
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            badgeView.setImageDrawable(drawable);
            updateVisibility();
        }
    };

    public BadgeTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgeView = new ImageView(context);
        titleView = new TextView(context);
        // The title sits 16 dp from the badge, converted to pixels by the display density; 28 is
        // in scaled pixels, the default unit of setTextSize.
        titleView.setTextColor(getResources().getColor(R.color.text_primary, null));
        titleView.setTextSize(28);
        titleView.setPaddingRelative((int) (16 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Before any badge is set, the badge is hidden and the title shown.
        updateVisibility();
    }

    public void showTitle(boolean show) {
        showTitle = show;
        updateVisibility();
    }

    /** Without a badge the title is always shown. */
    private void updateVisibility() {
        boolean hasBadge = badgeView.getDrawable() != null;
        badgeView.setVisibility(hasBadge ? VISIBLE : GONE);
        // With a badge, showTitle(true) shows both and showTitle(false) only the badge.
        titleView.setVisibility(showTitle || !hasBadge ? VISIBLE : GONE);
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return titleViewAdapter;
    }
}
