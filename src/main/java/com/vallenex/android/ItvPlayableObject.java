/*
 * Wraps a Playable so that a playback position can be kept apart from the item it came from. The
 * position is copied from the source once and then held locally, while every other getter asks the
 * source on each call. stopPlayback only sets a flag on the wrapper.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;

/**
 * A copy of a played item with its own bookmark position; everything else is read from the
 * item. stopPlayback() marks the copy as no longer playing.
 */
public class ItvPlayableObject implements Playable {
    private final Playable source;
    private int position;
    private boolean playbackStopped;

    public ItvPlayableObject(Playable source) {
        this.source = source;
        // The position is read from the source once, here. Later changes to the source's position
        // are not seen, and setPosition never writes back to the source.
        this.position = source.getPosition();
    }

    public static ItvPlayableObject from(Playable playable) {
        return new ItvPlayableObject(playable);
    }

    public void stopPlayback() {
        playbackStopped = true;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int seconds) {
        position = seconds;
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Delegated on each call, so any change in the source shows through here, unlike the
        // position.
        return source.getDefaultPlayableResource();
    }

    @Override
    public ItvObjectType getType() {
        return source.getType();
    }

    @Override
    public String getContentId() {
        return source.getContentId();
    }

    @Override
    public String getUri() {
        return source.getUri();
    }

    @Override
    public String getTitle() {
        return source.getTitle();
    }

    @Override
    public String getDescription() {
        return source.getDescription();
    }

    @Override
    public boolean isRestricted() {
        return source.isRestricted();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return source.isTechnicallyPlayable();
    }
}
