package com.vallenex.android.constants;

/** Kind of a content item (CommonInfo.getType()). */
public enum ItvObjectType {
    TV_CHANNEL,
    TV_SCHEDULE,
    SINGLE_RECORDING,
    ASSET,
    SERIES,
    SEASON
}
