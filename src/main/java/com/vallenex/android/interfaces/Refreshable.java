package com.vallenex.android.interfaces;

/** A screen that reloads what it shows. */
public interface Refreshable {
    void refresh();
}
