package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;

/** What the full-screen playback shows about the content being played. */
public class FullScreenPlaybackInfo {
    /** The channel of the played content: the channel itself or a program's channel; null for other content. */
    public static CommonInfo getChannel(CommonInfo commonInfo) {
        return TvChannel.getChannel(commonInfo);
    }
}
