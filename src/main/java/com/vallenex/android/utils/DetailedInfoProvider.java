package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;

/** The texts shown of an item, from the session's data. */
public class DetailedInfoProvider {
    public String getTitle(CommonInfo item) {
        return item.getTitle();
    }

    public String getDescription(CommonInfo item) {
        return item.getDescription();
    }
}
