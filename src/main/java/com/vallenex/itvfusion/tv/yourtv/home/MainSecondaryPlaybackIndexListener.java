package com.vallenex.itvfusion.tv.yourtv.home;

/** A home page that hears which of home's contents is in front (0: the main one). */
public interface MainSecondaryPlaybackIndexListener {
    void onIndexViewChanged(int mainContentCurrentIndex);
}
