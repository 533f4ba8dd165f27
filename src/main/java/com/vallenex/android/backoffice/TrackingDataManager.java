package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.utils.ItvLog;

/**
 * Playback usage tracking of the logged-in account: play counts and play time per device and
 * player, and the release of a stream the backend counted against the concurrent streams.
 */
public class TrackingDataManager {
    private static final String TAG = "TrackingDataManager";
    private static TrackingDataManager instance;

    /** Counts the plays and the play time of one player on this device. */
    public static class TrackingInfoProvider {
        private final String deviceId;
        private final PlayerType playerType;
        private int playCount;

        public TrackingInfoProvider(String deviceId, PlayerType playerType) {
            this.deviceId = deviceId;
            this.playerType = playerType;
        }

        public synchronized void addPlayCount(int count) {
            playCount += count;
            ItvLog.d(TAG, "%s on %s: %d plays", playerType, deviceId, playCount);
        }

        public void addPlayTime(int seconds) {
            ItvLog.d(TAG, "%s on %s: %d s played", playerType, deviceId, seconds);
        }
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    /** Made on first use while a session is open; without one it cannot be. */
    public static synchronized TrackingDataManager getInstance() throws InstantiationException {
        if (instance == null) {
            if (ItvSession.getInstance() == null || ItvSession.getInstance().getSessionData() == null) {
                throw new InstantiationException("No session to track");
            }
            instance = new TrackingDataManager();
        }
        return instance;
    }

    /** The stream counted for this device has ended; the backend stand-in counts no streams, so this is only logged. */
    public void releaseStream() {
        ItvLog.d(TAG, "stream released");
    }
}
