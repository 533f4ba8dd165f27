package com.vallenex.android.interfaces;

/** An item that has a genre. */
public interface Genre {
    String getGenre();
}
