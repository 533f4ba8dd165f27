/*
 * Accumulates the analytics entries of the current stream. On each add it builds a fresh list that
 * starts with a device IP entry and a content URL entry, followed by every accumulated entry, and
 * passes that list to the listener. reset() empties the accumulated entries but keeps the IP, URL
 * and listener.
 */
package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.models.PlayerAnalyticsEntry;

import java.util.ArrayList;
import java.util.List;

/** Collects the analytics of the current stream and hands the whole list to the listener on each change. */
public class AnalyticsEntriesContainer {
    private final List<PlayerAnalyticsEntry> entries = new ArrayList<>();
    private MinervaPlayer.AnalyticsListener listener;
    private String deviceIp;
    private String contentUrl;

    public AnalyticsEntriesContainer(Context context, MinervaPlayer.AnalyticsListener listener) {
        this.listener = listener;
    }

    public synchronized void setAnalyticsListener(MinervaPlayer.AnalyticsListener listener) {
        this.listener = listener;
    }

    public synchronized void setDeviceIP(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public synchronized void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void add(List<PlayerAnalyticsEntry> newEntries) {
        List<PlayerAnalyticsEntry> all;
        MinervaPlayer.AnalyticsListener l;
        // The copy and the listener are taken under the lock, so a concurrent setter or reset
        // cannot change them while the list is built. The callback runs after the lock is
        // released, so a listener that calls back into this object does not find it held.
        synchronized (this) {
            entries.addAll(newEntries);
            all = new ArrayList<>();
            // The two leading entries carry the current IP and URL, which are still null if their
            // setters have not been called.
            all.add(new PlayerAnalyticsEntry("device", "ip", deviceIp));
            all.add(new PlayerAnalyticsEntry("content", "url", contentUrl));
            all.addAll(entries);
            l = listener;
        }
        if (l != null) {
            l.onAnalyticsEvent(all);
        }
    }

    /** A new stream starts with no entries. */
    public synchronized void reset() {
        entries.clear();
    }
}
