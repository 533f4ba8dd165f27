package com.vallenex.android.offline;

import com.vallenex.android.interfaces.Playable;

/** Content downloaded to the device, played from its file under a DRM licence that expires. */
public abstract class OfflineAssetObject implements Playable {
    /** The downloaded file to play. */
    public abstract String getDownloadedFilePathFallback();

    /** When the licence keys of the download expire (UTC milliseconds). */
    public abstract long getLicenseExpiryMillis();
}
