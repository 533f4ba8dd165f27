package com.vallenex.android.playback;

/** Listener of a MinervaPlayer's errors, state events and completion. */
public interface MinervaPlayerCallback {
    void onError(int what, int extra);

    void onInfo(int what, int arg1, int arg2);

    void onPlayComplete();
}
