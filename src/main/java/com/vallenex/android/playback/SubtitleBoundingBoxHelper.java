package com.vallenex.android.playback;

import android.view.SurfaceView;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;

import java.util.Locale;

/**
 * In pan-scan zoom the video covers the view and is cropped; subtitles then belong in the part of
 * the frame that stays visible. This works out that part as percentages of the frame (the
 * positions of its top, left, bottom and right edges).
 */
public class SubtitleBoundingBoxHelper {
    private VOOSMPType.VO_OSMP_ZOOM_MODE zoomMode;
    private boolean calculated;
    private float top;
    private float left;
    private float bottom = 100;
    private float right = 100;

    public void setCurrentZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE zoomMode) {
        this.zoomMode = zoomMode;
    }

    public boolean isZoomIn() {
        return zoomMode == VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN;
    }

    /** Needs the video's size from the player and the view's laid-out size; until both are known nothing is calculated. */
    public void checkAndCalculatePercentages(VOCommonPlayer player, SurfaceView view) {
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        if (calculated || view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float scale = Math.max((float) view.getWidth() / videoWidth, (float) view.getHeight() / videoHeight);
        float croppedX = 50f * (1 - view.getWidth() / (scale * videoWidth));
        float croppedY = 50f * (1 - view.getHeight() / (scale * videoHeight));
        left = croppedX;
        right = 100 - croppedX;
        top = croppedY;
        bottom = 100 - croppedY;
        calculated = true;
    }

    public boolean isCalculated() {
        return calculated;
    }

    /** Whether any of the frame is cropped, so that a box is needed. */
    public boolean hasPercentages() {
        return top > 0 || left > 0;
    }

    public float getTopPercentage() {
        return top;
    }

    public float getLeftPercentage() {
        return left;
    }

    public float getBottomPercentage() {
        return bottom;
    }

    public float getRightPercentage() {
        return right;
    }

    public void reset() {
        calculated = false;
        top = 0;
        left = 0;
        bottom = 100;
        right = 100;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "SubtitleBoundingBox[top %.1f%%, left %.1f%%, bottom %.1f%%, right %.1f%%]", top, left, bottom, right);
    }
}
