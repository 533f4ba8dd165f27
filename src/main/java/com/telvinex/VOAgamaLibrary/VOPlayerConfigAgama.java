package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

import tv.agama.emp.client.IEMPClient;

/**
 * The player config of the Agama integration: it hands the player's analytics export to an
 * IEMPClient through an AgamaAnalyticsExportListener, which it registers on the player given by
 * setPlayer with export enabled.
 */
public class VOPlayerConfigAgama {
    private final AgamaAnalyticsExportListener listener = new AgamaAnalyticsExportListener();
    private VOCommonPlayer player = null;

    /**
     * Null is treated as unsetEMPClient.
     */
    public void setEMPClient(IEMPClient empclient) {
        if (empclient == null) {
            unsetEMPClient();
            return;
        }
        listener.setEMPClient(empclient);
    }

    /**
     * Removes the listener from the player and turns export off, then detaches the client and
     * returns it, which may be null.
     */
    public IEMPClient unsetEMPClient() {
        if (player != null) {
            player.setAnalyticsExportListener(null);
            player.enableAnalyticsExport(false);
        }
        return listener.unsetEMPClient();
    }

    /**
     * The listener reads each packet from this player, so it is set before export starts.
     */
    public void setPlayer(VOCommonPlayer player) {
        this.player = player;
        listener.setPlayer(player);
        player.enableAnalyticsExport(true);
        player.setAnalyticsExportListener(listener);
    }

    public void setEMPClientDynamicStreamingAssetName(String assetName) {
        listener.setEMPClientDynamicStreamingAssetName(assetName);
    }
}
