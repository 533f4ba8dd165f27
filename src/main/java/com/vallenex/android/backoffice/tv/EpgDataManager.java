package com.vallenex.android.backoffice.tv;

import com.vallenex.android.backoffice.ItvEdgeManager;

/** The TV guide data of the logged-in account. */
public class EpgDataManager {
    private static Class<?> defaultScheduleBrowseClass;

    protected final ItvEdgeManager edge;

    public EpgDataManager(ItvEdgeManager edge) {
        this.edge = edge;
    }

    /** The class of the schedule browse task that guide syncs run (set by the app before the session starts). */
    public static void setDefaultScheduleBrowseClass(Class<?> scheduleBrowseClass) {
        defaultScheduleBrowseClass = scheduleBrowseClass;
    }

    public static Class<?> getDefaultScheduleBrowseClass() {
        return defaultScheduleBrowseClass;
    }
}
