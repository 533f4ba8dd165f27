/*
 * Names the states an item can be in for pay-per-view.
 */
package com.vallenex.android.ppv;

/** Pay-per-view. */
public class Ppv {
    public enum PpvItemStatus {
        PPV_ITEM_NOT_PPV,
        PPV_ITEM_NEED_PURCHASE,
        PPV_ITEM_IN_FREE_PREVIEW,
        PPV_ITEM_PURCHASED
    }
}
