package com.vallenex.android.utils;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;

/** Image URLs of the items for views of the given size. */
public class UIUtils {
    /**
     * A channel's logo; a program shows its channel's, as the backend has no program art. Null when
     * there is none. The backend serves each image at one size, so width and height ask for nothing.
     */
    public static String getCardImageUrl(ItvEdgeManager edge, CommonInfo item, int width, int height) {
        TvChannel channel = TvChannel.getChannel(item);
        String url = channel instanceof ItvChannelObject ? edge.resolveUrl(((ItvChannelObject) channel).getLogoUrl()) : "";
        return url.isEmpty() ? null : url;
    }

    /** The large image behind the item: the same as its card image. */
    public static String getBackgroundImageUrl(ItvEdgeManager edge, CommonInfo item, int width, int height) {
        return getCardImageUrl(edge, item, width, height);
    }
}
