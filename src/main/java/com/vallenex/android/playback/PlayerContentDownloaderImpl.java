/*
 * Decides whether downloaded content can no longer be played because its licence expiry lies in
 * the past. In that case it sends a report through the logging client with the player and DRM
 * versions, session data, the content and its file path. Content that is not an OfflineAssetObject
 * always yields false and is never reported.
 */
package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.third_party.loggly.LogglyModel;

/** The player's side of downloaded content: whether its licence keys still allow playing it. */
public class PlayerContentDownloaderImpl implements PlayerContentDownloader {
    private final LogglyClient logglyClient;
    private final MinervaPlayer player;
    private final SessionDataManager sessionData;

    public PlayerContentDownloaderImpl(Context context, LogglyClient logglyClient, MinervaPlayer player, SessionDataManager sessionData) {
        this.logglyClient = logglyClient;
        this.player = player;
        this.sessionData = sessionData;
    }

    /** True, after reporting it, when the content is a download whose keys have expired. */
    public boolean checkExpiredKeysAndNotify(CommonInfo content) {
        // Only a strictly earlier expiry counts, measured against the device clock. For example,
        // expiry 1000 and now 1001 is reported and returns true, while expiry equal to now still
        // plays.
        if (content instanceof OfflineAssetObject && ((OfflineAssetObject) content).getLicenseExpiryMillis() < System.currentTimeMillis()) {
            logglyClient.send(LogglyModel.forPlayer(player.getPlayerVersion(), player.getDrmVersion(), sessionData, content,
                    ((OfflineAssetObject) content).getDownloadedFilePathFallback(), "0", "OFFLINE_KEYS_EXPIRED", "MEDIUM", null));
            return true;
        }
        return false;
    }
}
