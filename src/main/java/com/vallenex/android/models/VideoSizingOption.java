package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.PreferenceSetting;

/** How the video fills the screen: 1 keeps its aspect ratio inside the screen, 2 fills the screen. */
public class VideoSizingOption {
    public static int getSavedVideoSizingId(Context context) {
        return PreferenceSetting.VIDEO_SIZING_TYPE.getValueAsInt(context);
    }
}
