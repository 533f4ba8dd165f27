package com.vallenex.android.multiscreen;

import java.net.InetAddress;

/** Another screen of the account, reached at its address. */
public class ItvScreenDevice {
    private final InetAddress address;

    public ItvScreenDevice(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
