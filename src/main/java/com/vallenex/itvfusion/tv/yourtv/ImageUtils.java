package com.vallenex.itvfusion.tv.yourtv;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.async.Pipeline;

public class ImageUtils {
    /**
     * Shows the channel's logo in the view at the given size (pixels): a plain placeholder tile
     * named after the channel until the logo has come from the backend.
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
        String url = channel instanceof ItvChannelObject ? ((ItvChannelObject) channel).getLogoUrl() : "";
        view.setTag(url);
        if (edgeManager != null && !url.isEmpty()) {
            ItvSession.getInstance().getBus().network.submit(new Pipeline.Task<>(() -> {
                Bitmap logo = edgeManager.getImage(url);
                // shown unless the view has gone on to another channel meanwhile
                view.post(() -> {
                    if (logo != null && url.equals(view.getTag())) {
                        view.setImageBitmap(logo);
                    }
                });
                return null;
            }, Pipeline.Priority.MEDIUM));
        }
    }
}
