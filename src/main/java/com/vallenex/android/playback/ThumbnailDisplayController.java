/*
 * While a seek drag is active, maps the user's position to a thumbnail slot and shows that slot's
 * image, or else the closest filled slot within the requester's search range. It reads the array
 * it was given without copying it, so slots filled later can be shown. When an update arrives, it
 * redraws only if the updated slot is the one now chosen. The expected order is
 * onStartTrackingTouch, then position changes, then onStopTrackingTouch or resignActive, which
 * hides the view.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the thumbnail of the position the user seeks to while a seek is being tracked: the one
 * at that position's seek offset, else the nearest one within the requester's search range.
 */
public class ThumbnailDisplayController implements ThumbnailRequestResultListener {
    private final SeekData seekData;
    private final byte[][] thumbnails;
    private final ThumbnailRequester requester;
    private ImageView view;
    private boolean active;
    private int wantedIndex = -1;

    public ThumbnailDisplayController(Context context, SeekData seekData, byte[][] thumbnails, BatchRangedThumbnailRequester requester) {
        this.seekData = seekData;
        this.thumbnails = thumbnails;
        this.requester = requester;
    }

    public void setThumbnailView(ImageView view) {
        this.view = view;
    }

    public void onStartTrackingTouch() {
        active = true;
    }

    /** Returns whether a thumbnail for the position is shown. */
    public boolean onUserSeekPositionChanged(long position) {
        // Clamped like the handler's index: 25000 with an interval of 10000 gives 2, a negative
        // position gives 0, and a position past the end gives the last slot.
        wantedIndex = (int) Math.min(thumbnails.length - 1, Math.max(0, position / seekData.seekIntervalMillis));
        return show(findNearest(wantedIndex));
    }

    public void onStopTrackingTouch() {
        resignActive();
    }

    /** Hides the thumbnail until the next tracked seek. */
    public void resignActive() {
        active = false;
        wantedIndex = -1;
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onThumbnailRequestResultUpdated(int keyFrameIndex, byte[] image) {
        // The arriving image is drawn only when findNearest now picks its slot for the wanted
        // index, so a farther image never replaces a nearer one already shown.
        if (wantedIndex >= 0 && findNearest(wantedIndex) == keyFrameIndex) {
            show(keyFrameIndex);
        }
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean success, long requestId) {
    }

    private int findNearest(int index) {
        // Search radius in slots: a 30000 ms range with a 10000 ms interval allows 3 steps each
        // way, capped at the array length. At each distance the earlier slot is checked first, so
        // it wins ties.
        long steps = Math.min(thumbnails.length, requester.getSearchRange() / seekData.seekIntervalMillis);
        for (int d = 0; d <= steps; d++) {
            if (index - d >= 0 && thumbnails[index - d] != null) {
                return index - d;
            }
            if (index + d < thumbnails.length && thumbnails[index + d] != null) {
                return index + d;
            }
        }
        return -1;
    }

    private boolean show(int index) {
        // Nothing is drawn outside an active drag, without a view, or when no slot in range is
        // filled; false tells the caller no thumbnail is shown.
        if (!active || view == null || index < 0) {
            return false;
        }
        view.setImageBitmap(BitmapFactory.decodeByteArray(thumbnails[index], 0, thumbnails[index].length));
        view.setVisibility(View.VISIBLE);
        return true;
    }
}
