package com.vallenex.android.interfaces;

/** A stream of a playable item: its URL, protocol, encryption and padding. */
public interface PlayableResource {
    enum Protocol {
        HLS,
        DASH,
        IGMP,
        IGMPV3
    }

    String getPlaybackUrl();

    Protocol getPlayableProtocol();

    boolean isEncrypted();

    /** Seconds of stream before the item's start. */
    int getPadin();

    /** Seconds of stream after the item's end. */
    int getPadout();

    Object getProtocolData(String key);

    void setProtocolData(String key, Object value);
}
