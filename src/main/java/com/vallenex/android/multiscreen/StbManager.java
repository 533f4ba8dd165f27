package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The multiscreen manager: the screen that handles multiscreen commands registers its listeners
 * here, and commands are handed to them on the main thread.
 */
public class StbManager {
    private static StbManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnResyncCommandReceivedListener resyncListener;
    private OnEASCommandReceivedListener easListener;

    /** Receives emergency alert (EAS) commands. */
    public interface OnEASCommandReceivedListener {
        void onEASCommandReceived(String message);
    }

    /** A command to load the account's data again. */
    public static class ResyncCommand {
        public enum Type {
            GENERAL, DEVICE, ACCOUNT
        }

        private final Type type;

        public ResyncCommand(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return "ResyncCommand{" + type + "}";
        }
    }

    public static synchronized void instantiate() {
        if (instance == null) {
            instance = new StbManager();
        }
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized StbManager getInstance() throws InstantiationException {
        if (instance == null) {
            throw new InstantiationException("StbManager is not instantiated");
        }
        return instance;
    }

    public synchronized void setOnResyncCommandReceivedListener(OnResyncCommandReceivedListener listener) {
        resyncListener = listener;
    }

    public synchronized void removeOnResyncCommandReceivedListener() {
        resyncListener = null;
    }

    /** EAS commands reach it once the multiscreen listener is running. */
    public synchronized void setOnEASCommandReceivedListener(OnEASCommandReceivedListener listener) {
        easListener = listener;
    }

    /** Hands a received resync command to the current listener, on the main thread. */
    public void onResyncCommand(ResyncCommand command) {
        handler.post(() -> {
            OnResyncCommandReceivedListener listener;
            synchronized (this) {
                listener = resyncListener;
            }
            if (listener != null) {
                listener.onResyncCommandReceived(command);
            }
        });
    }

    /** This device's first IPv4 address outside the loopback, or "" when it has none. */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignore) {
            // no interfaces
        }
        return "";
    }
}
