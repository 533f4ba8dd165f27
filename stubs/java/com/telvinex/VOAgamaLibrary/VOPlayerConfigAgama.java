// Stand-in for the player SDK's analytics-client player config: keeps the client, player and asset name it is given.
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

import tv.agama.emp.client.IEMPClient;

public class VOPlayerConfigAgama {
    private IEMPClient empClient;
    private VOCommonPlayer player;
    private String dynamicStreamingAssetName = "";

    public void setEMPClient(IEMPClient empClient) {
        this.empClient = empClient;
    }

    /** Returns the client that was set, which may be null. */
    public IEMPClient unsetEMPClient() {
        IEMPClient ret = empClient;
        empClient = null;
        return ret;
    }

    public void setPlayer(VOCommonPlayer player) {
        this.player = player;
    }

    public void setEMPClientDynamicStreamingAssetName(String assetName) {
        dynamicStreamingAssetName = assetName;
    }
}
