/*
 * Feeds the player's analytics export into AnalyticsEntriesContainer. When the player signals an
 * event, onVOAnalyticsEvent pulls the current packet, turns each element into an entry and adds
 * the batch to the container. setPlayer must come before enableAnalyticsExport or
 * setAnalyticsExportListener, which use the player without a null check. destroy detaches the
 * listener, turns export off and drops the player, after which events are ignored.
 */
package com.vallenex.android.playback;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the player's analytics export packets (a JSON array of {"cat", "t", "v"}) into the app's
 * analytics entries.
 */
public class AppAnalyticsExport implements VOOSMPAnalyticsExportListener {
    private static final String TAG = "AppAnalyticsExport";

    private final AnalyticsEntriesContainer container;
    private VOCommonPlayer player;

    public AppAnalyticsExport(AnalyticsEntriesContainer container) {
        this.container = container;
    }

    public void setPlayer(VOCommonPlayer player) {
        this.player = player;
    }

    public void enableAnalyticsExport(boolean enable) {
        player.enableAnalyticsExport(enable);
    }

    public void setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        player.setAnalyticsExportListener(listener);
    }

    @Override
    public void onVOAnalyticsEvent() {
        // With no player set (before setPlayer or after destroy), or no packet from it, nothing is
        // added.
        String json = player != null ? player.getAnalyticsExportPacket() : null;
        if (json == null) {
            return;
        }
        try {
            JSONArray packet = new JSONArray(json);
            List<PlayerAnalyticsEntry> entries = new ArrayList<>();
            for (int i = 0; i < packet.length(); i++) {
                JSONObject item = packet.getJSONObject(i);
                // optString gives an empty string for a missing key, so an element lacking "v"
                // still yields an entry instead of failing.
                entries.add(new PlayerAnalyticsEntry(item.optString("cat"), item.optString("t"), item.optString("v")));
            }
            container.add(entries);
        } catch (JSONException e) {
            ItvLog.w(TAG, "Bad analytics packet", e);
        }
    }

    /** Stops the export; the player is not used afterwards. */
    public void destroy() {
        if (player != null) {
            player.setAnalyticsExportListener(null);
            player.enableAnalyticsExport(false);
            player = null;
        }
    }
}
