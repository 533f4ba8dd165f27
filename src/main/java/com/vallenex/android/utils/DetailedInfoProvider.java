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

    /** The title, with the year in brackets when the item has one. */
    public String getTitleAndYear(CommonInfo item) {
        return titleAndYear(getTitle(item), PlaybackUtils.getYear(item));
    }

    public static String titleAndYear(String title, String year) {
        return year.isEmpty() ? title : title + " (" + year + ")";
    }
}
