package com.vallenex.android.interfaces;

/** The details of an item as the backend presents them now. */
public interface VideoDetails {
    /** Restricted by the account's parental settings. */
    boolean isRestricted();
}
