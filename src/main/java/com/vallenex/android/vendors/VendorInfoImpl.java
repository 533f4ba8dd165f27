/*
 * Supplies the device MAC address by asking a bound remote device service first and falling back
 * to a reflective system-properties call. Loading the class registers one instance with
 * VendorInfo. init then binds the service, and its connection callback fulfils a promise that
 * getMac waits on for up to two seconds. The binding is dropped as soon as the interface arrives,
 * so the promise holds the only reference used afterwards.
 */
package com.vallenex.android.vendors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.aminocom.device.IDeviceRemoteService;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VendorInfoImpl extends VendorInfo {

    private static final String TAG = "amino.VendorInfoImpl";

    private static final String DEVICE_REMOTE_SERVICE_PACKAGE = "com.aminocom.device";
    private static final String DEVICE_REMOTE_SERVICE_CLASS = "com.aminocom.device.DeviceRemoteService";

    /**
     * Resolved once, from onServiceConnected; every getAminoMacFromService call waits on this same
     * promise rather than binding again.
     */
    private final Promise<IDeviceRemoteService> serviceConnectionPromise = Promise.forLater();
    static {
        VendorInfo.setImpl(new VendorInfoImpl());
    }

    @Override
    public void init(Context c) {
        // bindService goes through the inherited mContext, so the base initialisation runs before
        // binding.
        super.init(c);
        serviceConnectionPromise.setTag("serviceConnectionPromise");
        bindService();
    }

    @Override
    public String getMac() {
        String mac = null;
        // A failure of the service path (timeout, remote error, interrupted wait) is swallowed and
        // leaves mac null, which the validity check below rejects, so the call moves to the
        // properties fallback; an empty string from a null byte array goes through the same check.
        try {
            mac = getAminoMacFromService();
        } catch (RemoteException | InterruptedException | ExecutionException | TimeoutException e) {
            // try to get from system properties
        }
        if (DeviceFollowData.isValidMacAddress(mac)) {
            return mac;
        } else {
            // try to get from system properties
            return getAminoMacFromProperties();
        }
    }

    private void bindService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(DEVICE_REMOTE_SERVICE_PACKAGE, DEVICE_REMOTE_SERVICE_CLASS));
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceConnectionPromise.resolve(Promise.forValue(IDeviceRemoteService.Stub.asInterface(service)));
            mContext.unbindService(serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private String getAminoMacFromService() throws ExecutionException, InterruptedException,
                                                        TimeoutException, RemoteException {
        SyncAdapter<IDeviceRemoteService> soloAdapter = new SyncAdapter<>(serviceConnectionPromise);

        // Blocks the caller for up to two seconds; if the service has not connected by then, a
        // TimeoutException ends this attempt.
        IDeviceRemoteService iDeviceRemoteService = soloAdapter.get(2, TimeUnit.SECONDS);
        byte[] macAddress = iDeviceRemoteService.getEthernetMacAddress();
        StringBuilder sb = new StringBuilder(18);

        if (null != macAddress) {
            for (byte b : macAddress) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Each byte becomes two lowercase hex digits joined by colons, so the bytes
                // 0x00,0x1A,0x2B,0x3C,0x4D,0x5E yield "00:1a:2b:3c:4d:5e", which is 17 characters
                // and fits the initial capacity of 18.
                sb.append(String.format("%02x", b));
            }
        }

        return sb.toString();
    }

    private String getAminoMacFromProperties() {
        String mac = null;
        try {
            Class<?> cls = Class.forName("com.aminocom.os.SystemProperties");
            Method method = cls.getDeclaredMethod("getEthMacAddress");
            // A null receiver works because the looked-up method is invoked as static; any
            // reflection failure is logged and null is returned.
            mac = (String) method.invoke(null);
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable to get MAC address via com.aminocom.os.SystemProperties", e);
        }
        return mac;
    }
}
