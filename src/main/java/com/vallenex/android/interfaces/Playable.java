package com.vallenex.android.interfaces;

/** Content that can be played and keeps a bookmark position. */
public interface Playable extends CommonInfo {
    /** Bookmark position in seconds. */
    int getPosition();

    void setPosition(int seconds);

    PlayableResource getDefaultPlayableResource();
}
