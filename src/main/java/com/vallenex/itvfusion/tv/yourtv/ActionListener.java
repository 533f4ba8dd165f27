package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

import com.vallenex.android.interfaces.CommonInfo;

/** Opens what a page's items lead to. */
public interface ActionListener {
    /** view is the item's view, or null. */
    void presentDetails(CommonInfo item, View view);
}
