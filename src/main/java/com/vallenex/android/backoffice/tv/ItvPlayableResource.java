/*
 * Carries a stream's fixed URL and encryption flag with a per-instance map of protocol data. The
 * protocol is inferred from the URL's ending, and the padding is always zero.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.PlayableResource;

import java.util.HashMap;
import java.util.Map;

/** A stream by its URL: DASH for .mpd, else HLS. */
public class ItvPlayableResource implements PlayableResource {
    private final String url;
    private final boolean encrypted;
    /**
     * Reads and writes are synchronized, so threads share it; an unset key reads as null.
     */
    private final Map<String, Object> protocolData = new HashMap<>();

    public ItvPlayableResource(String url, boolean encrypted) {
        this.url = url;
        this.encrypted = encrypted;
    }

    @Override
    public String getPlaybackUrl() {
        return url;
    }

    @Override
    public Protocol getPlayableProtocol() {
        // The check is case-sensitive and takes the URL as a whole, so "a.MPD" or "a.mpd?t=1"
        // counts as HLS.
        return url.endsWith(".mpd") ? Protocol.DASH : Protocol.HLS;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public int getPadin() {
        return 0;
    }

    @Override
    public int getPadout() {
        return 0;
    }

    @Override
    public synchronized Object getProtocolData(String key) {
        return protocolData.get(key);
    }

    @Override
    public synchronized void setProtocolData(String key, Object value) {
        protocolData.put(key, value);
    }
}
