/*
 * Shows a channel's number, its lineup name with a check-list icon, and its logo in one vertical
 * block for fullscreen use. init inflates the layout into this view and caches the child views and
 * the logo size once. setData then fills them for a channel, or hides the whole view when the
 * channel is null. Callers can also fade the lineup row and read its measured height.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.widget.IcoFont;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class FullscreenChannelLogoNumberView extends LinearLayout {
    private TextView channelNumber;
    private TextView channelLineup;
    private ImageView channelLogo;
    private int logoWidth;
    private int logoHeight;
    private Drawable checkListDrawable;

    public FullscreenChannelLogoNumberView(Context context) {
        super(context);
        init();
    }

    public FullscreenChannelLogoNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullscreenChannelLogoNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View rootView = inflate(getContext(), R.layout.view_fullscreen_channel_logo_number, this);

        setOrientation(VERTICAL);

        channelNumber = rootView.findViewById(R.id.fullscreen_channel_number);
        channelLineup = rootView.findViewById(R.id.fullscreen_channel_lineup);
        channelLogo = rootView.findViewById(R.id.fullscreen_channel_logo);

        // 16 dp converted to pixels for the icon bounds; at density 2.0 this gives 32 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        checkListDrawable = new TextDrawable(getContext(), IcoFont.CHECK_LIST, R.color.white_text, R.color.white_text);
        checkListDrawable.setBounds(0, 0, size, size);

        // Bounds are set before this call because compound drawables are drawn with the bounds
        // they already have.
        channelLineup.setCompoundDrawablesRelative(checkListDrawable, null, null, null);

        // Read once here and reused for every logo load.
        logoWidth = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_width);
        logoHeight = getResources().getDimensionPixelSize(R.dimen.common_channel_logo_height);
    }

    public void setData(TvChannel channel, String channelLineupName, ItvEdgeManager edgeManager) {
        if (channel != null) {
            setVisibility(VISIBLE);

            channelNumber.setText(channel.getChannelNumber());
            setChannelLineupName(channelLineupName);
            ImageUtils.loadChannelLogo(channelLogo, logoWidth, logoHeight, channel, edgeManager);
        } else {
            // GONE, so a missing channel takes no space in the parent.
            setVisibility(GONE);
        }
    }

    private void setChannelLineupName(String lineupName) {
        // INVISIBLE rather than GONE keeps the row's space, so the block's height does not change
        // when the name is empty.
        channelLineup.setVisibility(TextUtils.isEmpty(lineupName) ? INVISIBLE : VISIBLE);
        channelLineup.setText(lineupName);
    }

    public void setChannelLineupViewAlpha(float lineupAlpha) {
        channelLineup.setAlpha(lineupAlpha);
    }

    /**
     * Only valid after a measure pass; returns 0 before the first layout, but still reports the
     * height while the row is invisible.
     */
    public int getChannelLineupViewHeight() {
        return channelLineup.getMeasuredHeight();
    }
}
