package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.Playable;

/** A highlight clip of a program, with its own stream data. */
public abstract class ItvSmartHighlightObject implements Playable {
    /** Stream data by key, e.g. "PROTOCOL_DATA_LICENSE_URL". */
    public abstract Object getProtocolData(String key);

    public abstract boolean isEncrypted();
}
