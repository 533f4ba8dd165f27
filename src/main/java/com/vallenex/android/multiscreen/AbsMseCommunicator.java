package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;

import java.lang.ref.WeakReference;

/** A way of exchanging multiscreen (MSE) commands with the other screens of the account. */
public abstract class AbsMseCommunicator {
    protected WeakReference<OnCommandReceivedListener> mListenerRef;

    public void setOnCommandReceivedListener(OnCommandReceivedListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    public abstract void sendCommandDelayed(ItvScreenDevice device, String command, boolean isWebMse, int delay);

    public abstract void cleanup();
}
