package com.vallenex.android.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.view.Display;

import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;

public class PlaybackUtils {
    /** A program with a schedule (a slot of the guide with no program has no duration). */
    public static boolean isRealTvProgram(CommonInfo item) {
        return item instanceof TvProgram && ((TvProgram) item).getDuration() > 0;
    }

    /**
     * The stream to play: the given resource, else the item's own; live, a program plays on its
     * channel's stream.
     */
    public static PlayableResource getPlaybackResource(CommonInfo item, PlayMode mode, PlayableResource resource) {
        if (resource != null) {
            return resource;
        }
        CommonInfo played = mode == PlayMode.LIVE && item instanceof TvProgram && ((TvProgram) item).getChannel() != null
                ? ((TvProgram) item).getChannel() : item;
        return played instanceof Playable ? ((Playable) played).getDefaultPlayableResource() : null;
    }

    /**
     * Whether the stream must be opened anew: another URL or mode than the current one, or a start
     * away from the item's default start (offset and defaultStartMillis in milliseconds).
     */
    public static boolean isNewPlaybackUrl(String url, PlayMode mode, long offset, long defaultStartMillis, String currentUrl, PlayMode currentMode) {
        return !TextUtils.equals(url, currentUrl) || mode != currentMode || (offset > 0 && offset != defaultStartMillis);
    }

    /** Whether a program can be restarted from its beginning while it runs. */
    public static boolean hasRestartTv(CommonInfo item) {
        return item instanceof TvProgram && ((TvProgram) item).isRestartTrickplayEnabled();
    }

    /** A recording whose program has not ended yet. */
    public static boolean isOngoingRecording(CommonInfo item) {
        return item instanceof TvRecording && ((TvRecording) item).getEndDateTime() > System.currentTimeMillis();
    }

    /** Whether the display shows 3840 pixels across in one of its modes. */
    public static boolean is4kSupported(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
        if (display != null) {
            for (Display.Mode mode : display.getSupportedModes()) {
                if (Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight()) >= 3840) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The year an on-demand item came out, "" when it has none. */
    public static String getYear(CommonInfo item) {
        int year = item instanceof ItvVodSeriesObject ? ((ItvVodSeriesObject) item).getYear()
                : item instanceof ItvVodAssetObject ? ((ItvVodAssetObject) item).getYear() : 0;
        return year > 0 ? String.valueOf(year) : "";
    }
}
