package com.vallenex.android.vendors;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

/**
 * What the device vendor's firmware tells about the box. The device flavor supplies
 * VendorInfoImpl in this package; loading it by name runs its static block, which registers it.
 */
public abstract class VendorInfo {
    private static final String TAG = "VendorInfo";
    private static final String IMPL_CLASS = VendorInfo.class.getPackage().getName() + ".VendorInfoImpl";

    private static VendorInfo impl;

    protected Context mContext;

    public static void setImpl(VendorInfo vendorInfo) {
        impl = vendorInfo;
    }

    /** The flavor's implementation, loaded on first use. */
    public static synchronized VendorInfo getImpl() {
        if (impl == null) {
            try {
                Class.forName(IMPL_CLASS);
            } catch (ClassNotFoundException e) {
                ItvLog.e(TAG, "No vendor implementation " + IMPL_CLASS, e);
            }
        }
        return impl;
    }

    /** Run at the app's start, before the first getMac(). */
    public void init(Context context) {
        mContext = context;
    }

    /** The box's hardware address as aa:bb:cc:dd:ee:ff, or null when the firmware tells none. */
    public abstract String getMac();
}
