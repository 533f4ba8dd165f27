package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

import java.lang.ref.WeakReference;

/** A data manager whose updates the screen in front hears, on the main thread. */
public abstract class AbsDataManager {
    private static volatile WeakReference<DataUpdateListener> listener = new WeakReference<>(null);

    /** The one listener that hears the updates of every data manager (the last one set). */
    public static void setDataUpdateListener(DataUpdateListener dataUpdateListener) {
        listener = new WeakReference<>(dataUpdateListener);
    }

    /** Tells the listener, on the main thread, that object (null for many) changed or failed with exception. */
    protected void notifyUpdate(CommonInfo object, Exception exception) {
        Promise.HANDLER.post(() -> {
            DataUpdateListener l = listener.get();
            if (l != null) {
                l.onDataManagerUpdate(this, object, exception);
            }
        });
    }
}
