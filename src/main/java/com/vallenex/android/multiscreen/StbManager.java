package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;

/**
 * The multiscreen manager: it listens for the plain-text commands of the other screens through
 * LocalMseCommunicator ("RESYNC [GENERAL|DEVICE|ACCOUNT]", "EAS message"). The screen that handles
 * them registers its listeners here, and commands are handed to them on the main thread; a resync
 * with no screen listener goes to the main listener (the activity).
 */
public class StbManager implements OnCommandReceivedListener {
    private static final String TAG = "StbManager";
    private static final String COMMAND_RESYNC = "RESYNC";
    private static final String COMMAND_EAS = "EAS";
    private static StbManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnResyncCommandReceivedListener resyncListener;
    private WeakReference<OnResyncCommandReceivedListener> mainResyncListenerRef = new WeakReference<>(null);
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

    /** Starts listening for commands; the device's own address is taken again on each call, its commands are ignored. */
    public static synchronized void instantiate(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        InetAddress localAddress = null;
        try {
            String ip = getIpAddress(context);
            localAddress = ip.isEmpty() ? null : InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            ItvLog.e(TAG, e.toString());
        }
        LocalMseCommunicator.setLocalAddress(localAddress, wifiManager);
        if (instance == null) {
            instance = new StbManager();
            LocalMseCommunicator.instantiate();
            try {
                LocalMseCommunicator.getInstance().setOnCommandReceivedListener(instance);
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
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

    /** Receives the resync commands that no screen listener takes; held weakly. */
    public synchronized void setMainResyncCommandReceivedListener(OnResyncCommandReceivedListener listener) {
        mainResyncListenerRef = new WeakReference<>(listener);
    }

    /** Hands a received resync command to the current listener, on the main thread. */
    public void onResyncCommand(ResyncCommand command) {
        handler.post(() -> {
            OnResyncCommandReceivedListener listener;
            synchronized (this) {
                listener = resyncListener != null ? resyncListener : mainResyncListenerRef.get();
            }
            if (listener != null) {
                listener.onResyncCommandReceived(command);
            }
        });
    }

    /** This device's IPv4 address: the Wi-Fi one, else its first one outside the loopback, or "" when it has none. */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager != null && wifiManager.getConnectionInfo() != null ? wifiManager.getConnectionInfo().getIpAddress() : 0;
        if (ip != 0) {
            return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        }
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

    @Override
    public String onCommandReceived(InetAddress from, String message, Class<?> communicator) {
        String[] parts = message.trim().split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        ItvLog.d(TAG, "Command from " + from.getHostAddress() + ": " + message);
        if (COMMAND_RESYNC.equalsIgnoreCase(parts[0])) {
            try {
                onResyncCommand(new ResyncCommand(argument.isEmpty() ? ResyncCommand.Type.GENERAL
                        : ResyncCommand.Type.valueOf(argument.toUpperCase(Locale.US))));
            } catch (IllegalArgumentException e) {
                ItvLog.w(TAG, "Unknown resync type: " + argument);
            }
        } else if (COMMAND_EAS.equalsIgnoreCase(parts[0])) {
            OnEASCommandReceivedListener listener;
            synchronized (this) {
                listener = easListener;
            }
            if (listener != null) {
                listener.onEASCommandReceived(argument);
            }
        }
        return null;
    }
}
