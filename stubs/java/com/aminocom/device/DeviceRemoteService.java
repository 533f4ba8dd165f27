package com.aminocom.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Stand-in for the Amino box's device service (com.aminocom.device/.DeviceRemoteService): it reports
 * the hardware address of this machine's first network interface that has one (null if none has).
 */
public class DeviceRemoteService extends Service {
    private final IDeviceRemoteService.Stub binder = new IDeviceRemoteService.Stub() {
        @Override
        public byte[] getEthernetMacAddress() throws RemoteException {
            try {
                for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] address = nic.getHardwareAddress();
                    if (address != null && address.length > 0) {
                        return address;
                    }
                }
                return null;
            } catch (SocketException e) {
                throw new RemoteException(e.toString());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
