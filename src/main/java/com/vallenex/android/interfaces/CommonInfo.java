package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvObjectType;

/** Any content item of the catalogue: channel, program, recording, on-demand asset. */
public interface CommonInfo {
    ItvObjectType getType();

    String getContentId();

    String getUri();

    String getTitle();

    String getDescription();

    boolean isRestricted();

    /** True when the item carries what playback needs (rights aside). */
    boolean isTechnicallyPlayable();
}
