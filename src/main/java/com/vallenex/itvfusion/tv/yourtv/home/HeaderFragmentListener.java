package com.vallenex.itvfusion.tv.yourtv.home;

/** A home page that hears home's menu (the headers) open or close. */
public interface HeaderFragmentListener {
    void onHeaderFragmentTransitionStart(boolean isShown);
}
