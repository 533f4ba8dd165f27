package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/** Receives the multiscreen resync commands (StbManager). */
public interface OnResyncCommandReceivedListener {
    void onResyncCommandReceived(StbManager.ResyncCommand command);
}
