package com.vallenex.itvfusion.tv.yourtv;

/** Nothing in this build starts the parental lock check: AndroidTvApp's calls to it land here and do nothing. */
public class LockParentalHandler {
    public void startLockParentalCheck(int playbackMode) {
    }

    public void cancelLockParentalCheck() {
    }
}
