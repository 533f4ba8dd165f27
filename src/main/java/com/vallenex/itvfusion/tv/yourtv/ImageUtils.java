package com.vallenex.itvfusion.tv.yourtv;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;

public class ImageUtils {
    /**
     * Shows the channel's logo in the view at the given size (pixels). The backend stand-in serves
     * no logo images, so the logo is a plain placeholder tile named after the channel.
     */
    public static void loadChannelLogo(ImageView view, int width, int height, TvChannel channel, ItvEdgeManager edgeManager) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
        view.setImageResource(R.drawable.channel_logo_placeholder);
        view.setContentDescription(channel.getTitle());
    }
}
