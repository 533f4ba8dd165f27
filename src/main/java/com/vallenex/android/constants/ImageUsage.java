package com.vallenex.android.constants;

/** What an image asked of a data manager is for. */
public enum ImageUsage {
    CHANNEL_LOGO
}
