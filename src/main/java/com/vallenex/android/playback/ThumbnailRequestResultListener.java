package com.vallenex.android.playback;

/** Hears the thumbnails of a request as they arrive and the end of each request. */
public interface ThumbnailRequestResultListener {
    /** keyFrameIndex is the thumbnail's index in SeekData's offsets. */
    void onThumbnailRequestResultUpdated(int keyFrameIndex, byte[] image);

    void onThumbnailRequestResultFinished(boolean success, long requestId);
}
