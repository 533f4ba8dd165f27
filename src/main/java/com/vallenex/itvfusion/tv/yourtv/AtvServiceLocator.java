/*
 * Keeps one process-wide registry of service objects keyed by class. initialize creates it once,
 * and getInstance returns null until then.
 */
package com.vallenex.itvfusion.tv.yourtv;

import java.util.HashMap;
import java.util.Map;

/** Holds the app-wide services by type; created before Application.onCreate(). */
public class AtvServiceLocator {
    private static AtvServiceLocator instance;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new AtvServiceLocator();
        }
    }

    public static AtvServiceLocator getInstance() {
        return instance;
    }

    /**
     * Empties the map but keeps the instance.
     */
    public synchronized void clear() {
        services.clear();
    }
}
