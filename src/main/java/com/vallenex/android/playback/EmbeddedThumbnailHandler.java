package com.vallenex.android.playback;

import android.content.Context;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPThumbnail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the thumbnails the player embeds in the stream, one per seek offset, and tells its
 * listeners (in the order they were added) of each one and of each finished request.
 */
public class EmbeddedThumbnailHandler {
    private final SeekData seekData;
    private final byte[][] thumbnails;
    private final List<ThumbnailRequestResultListener> listeners = new CopyOnWriteArrayList<>();

    public EmbeddedThumbnailHandler(Context context, SeekData seekData, VOCommonPlayer player, MinervaPlayer minervaPlayer) {
        this.seekData = seekData;
        this.thumbnails = new byte[seekData.offsets.length][];
    }

    public void addRequestFinishListener(ThumbnailRequestResultListener listener) {
        listeners.add(listener);
    }

    /** A thumbnail from the player: kept under the seek offset at or before its time. */
    public void onUpdated(Object update) {
        if (!(update instanceof VOOSMPThumbnail)) {
            return;
        }
        VOOSMPThumbnail thumbnail = (VOOSMPThumbnail) update;
        int index = (int) Math.min(thumbnails.length - 1, Math.max(0, thumbnail.getTime() / seekData.seekIntervalMillis));
        thumbnails[index] = thumbnail.getImage();
        for (ThumbnailRequestResultListener listener : listeners) {
            listener.onThumbnailRequestResultUpdated(index, thumbnails[index]);
        }
    }

    public void onThumbnailRequestFinished(boolean success, int requestId) {
        for (ThumbnailRequestResultListener listener : listeners) {
            listener.onThumbnailRequestResultFinished(success, requestId);
        }
    }

    /** The thumbnails by seek offset index; null where none has arrived. */
    public byte[][] getThumbnailsData() {
        return thumbnails;
    }
}
