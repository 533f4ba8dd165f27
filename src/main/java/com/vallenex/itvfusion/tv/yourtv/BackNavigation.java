package com.vallenex.itvfusion.tv.yourtv;

/**
 * A screen that takes the back key before the activity does.
 */
public interface BackNavigation {
    /** @return true when the key was consumed */
    boolean handleBackKey();
}
