package com.vallenex.android;

/** Told when the device's network connection comes or goes. */
public interface ConnectionListener {
    void onConnectionChanged(boolean hasConnection);
}
