package com.aminocom.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Amino device SDK's remote service interface (the device vendor's AIDL, not
 * served): the one member the app calls, and its Stub. The service runs in this process here, so
 * asInterface hands out the service's own object.
 */
public interface IDeviceRemoteService extends IInterface {
    byte[] getEthernetMacAddress() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceRemoteService {
        private static final String DESCRIPTOR = "com.aminocom.device.IDeviceRemoteService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceRemoteService asInterface(IBinder binder) {
            return binder == null ? null : (IDeviceRemoteService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
