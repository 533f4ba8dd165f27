package com.vallenex.itvfusion.tv.yourtv;

/** The app's handler of remote controller keys; one per process, created at application start. */
public class RemoteControllerKeyHandler {
    private static RemoteControllerKeyHandler instance;

    public static synchronized void init() {
        if (instance == null) {
            instance = new RemoteControllerKeyHandler();
        }
    }
}
