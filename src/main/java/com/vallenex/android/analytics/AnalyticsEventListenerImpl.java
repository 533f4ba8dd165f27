/*
 * Screen reports arrive through the static screenPresented, which looks up the current session's
 * instance and calls each listener registered with addListener there in turn.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session's analytics events: screens report themselves here and the registered trackers receive them. */
public class AnalyticsEventListenerImpl {
    private static final String TAG = "AnalyticsEventListenerImpl";

    public interface Listener {
        void onScreenPresented(String screenName);
    }

    /**
     * Copy-on-write, so a listener can be added while screenPresented iterates; each pass walks
     * the list as it stood when the pass began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void screenPresented(String screenName) {
        ItvLog.d(TAG, "screenPresented " + screenName);
        ItvSession session = ItvSession.getInstance();
        // With no current session the screen is only logged and no listener hears of it.
        if (session != null) {
            for (Listener listener : session.getAnalytics().listeners) {
                listener.onScreenPresented(screenName);
            }
        }
    }
}
