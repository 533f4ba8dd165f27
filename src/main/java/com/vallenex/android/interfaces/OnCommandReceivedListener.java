package com.vallenex.android.interfaces;

import java.net.InetAddress;

/** Receives the multiscreen commands a communicator gets; a non-null answer is sent back to the sender. */
public interface OnCommandReceivedListener {
    String onCommandReceived(InetAddress from, String message, Class<?> communicator);
}
