package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;

import java.util.List;

public class ListUtils {
    /** The index of the first item with the uri, -1 when there is none. */
    public static int indexOfUri(List<CommonInfo> items, String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }
}
