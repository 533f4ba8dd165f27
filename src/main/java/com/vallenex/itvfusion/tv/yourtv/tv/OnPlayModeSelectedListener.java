package com.vallenex.itvfusion.tv.yourtv.tv;

import com.vallenex.android.interfaces.PlayMode;

/** Hears the play mode the user chose for an item. */
public interface OnPlayModeSelectedListener {
    void onPlayModeSelected(PlayMode mode);
}
