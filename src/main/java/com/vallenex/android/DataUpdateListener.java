package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;

/** Hears that a data manager has new data (see AbsDataManager). */
public interface DataUpdateListener {
    void onDataManagerUpdate(AbsDataManager manager, CommonInfo object, Exception exception);
}
