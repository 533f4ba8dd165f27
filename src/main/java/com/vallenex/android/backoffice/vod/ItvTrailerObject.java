package com.vallenex.android.backoffice.vod;

import com.vallenex.android.interfaces.CommonInfo;

/** The trailer of an on-demand asset. */
public abstract class ItvTrailerObject implements CommonInfo {
}
