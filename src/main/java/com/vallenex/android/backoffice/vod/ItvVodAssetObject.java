package com.vallenex.android.backoffice.vod;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VodAsset;

/** An on-demand asset (movie or episode). */
public abstract class ItvVodAssetObject implements Playable, VodAsset {
    /** Whether seeking, fast forward and rewind are allowed in it. */
    public abstract boolean isTrickplayAllowed();
}
