/*
 * Runs a UDP listener on port 7878 for commands from other screens on the local network, and sends
 * commands to them on the same port. The constructor starts a background thread that receives
 * datagrams, ignores those from this device's own address, passes each message to the registered
 * listener and sends any returned reply back to the sender. One instance is kept in a static field
 * set by instantiate or the constructor, and release stops the loop and closes the socket. Until
 * setLocalAddress supplies a non-null address, no message is handled.
 */
package com.vallenex.android.multiscreen;

import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class LocalMseCommunicator extends AbsMseCommunicator {
    private static final String TAG = LocalMseCommunicator.class.getSimpleName();

    private static final int SOCKET_TIMEOUT = 1000;
    private static final int LISTENER_PORT = 7878;
    /**
     * Static and read by the listener thread; while it is null, every received datagram is
     * dropped.
     */
    private static InetAddress localAddress;
    private static WifiManager wifiManager;
    private DatagramSocket listenerSocket;
    private boolean continueRun = true;

    private static LocalMseCommunicator mInstance;

    public static void setLocalAddress(InetAddress localAddress, WifiManager wifiManager) {
        LocalMseCommunicator.localAddress = localAddress;
        LocalMseCommunicator.wifiManager = wifiManager;
    }

    /**
     * Socket setup and receiving happen on the new thread, so the constructor returns before the
     * socket exists; if setup fails, the thread ends and nothing is ever received.
     */
    LocalMseCommunicator() {
        new Thread() {
            @Override
            public void run() {
                // Tags this thread's socket traffic so TrafficStats can attribute it.
                TrafficStats.setThreadStatsTag(1);

                try {
                    listenerSocket = new MulticastSocket(LISTENER_PORT);
                    listenerSocket.setBroadcast(true);
                    // A timeout of 0 makes receive block with no limit; the loop ends only when
                    // release closes the socket, which makes receive throw, after which
                    // continueRun is false.
                    listenerSocket.setSoTimeout(0);
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());

                    if (listenerSocket != null) {
                        listenerSocket.close();
                    }
                    return;
                }

                // Reused for every packet; a datagram longer than 1000 bytes is truncated to that
                // length.
                byte[] buffer = new byte[1000];

                while (continueRun) {

                    WifiManager.MulticastLock multicastLock = null;

                    try {
                        if (wifiManager != null) {
                            // A multicast lock is taken around each receive so Wi-Fi delivers
                            // multicast and broadcast packets; it is released in finally whether
                            // or not receive succeeds.
                            multicastLock = wifiManager.createMulticastLock("ITV_SCREEN_LISTENER_PORT");
                            multicastLock.acquire();
                        }

                        DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);

                        listenerSocket.receive(dgram);

                        // Skips datagrams sent from this device, such as its own broadcasts echoed
                        // back.
                        if (localAddress != null && !dgram.getAddress().equals(localAddress)) {
                            String msg = new String(dgram.getData(), dgram.getOffset(), dgram.getLength());
                            ItvLog.v(TAG, "received " + msg);
                            if (mListenerRef != null) {
                                OnCommandReceivedListener listener = mListenerRef.get();
                                if (listener != null) {
                                    String reply = listener.onCommandReceived(dgram.getAddress(), msg, LocalMseCommunicator.class);
                                    // A null reply means no answer; otherwise the reply goes back
                                    // to the sender's address and source port through the
                                    // listening socket.
                                    if (reply != null) {
                                        DatagramPacket dp = new DatagramPacket(reply.getBytes(), reply.getBytes().length);
                                        dp.setAddress(dgram.getAddress());
                                        dp.setPort(dgram.getPort());

                                        listenerSocket.send(dp);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Errors are logged and the loop continues, so one failed receive or send
                        // does not stop the listener.
                        ItvLog.e(TAG, e.toString());
                    } finally {
                        if (multicastLock != null) {
                            multicastLock.release();
                        }
                    }
                }

                ItvLog.wtf(TAG, "LISTENER HAS STOPPED");
            }
        }.start();

        ItvLog.i(TAG, "Listener started");

        mInstance = this;
    }

    public static void instantiate() {
        mInstance = new LocalMseCommunicator();
    }

    /**
     * Throws rather than creating an instance, so instantiate must run first, and again after
     * release.
     */
    public static LocalMseCommunicator getInstance() throws InstantiationException {
        if (mInstance == null)
            throw new InstantiationException(LocalMseCommunicator.class.getSimpleName() + " not instantiated");
        else
            return mInstance;
    }

    @Override
    public synchronized void sendCommandDelayed(final ItvScreenDevice clientDevice, final String command, boolean isWebMse, final int delay) {
        if (clientDevice == null) {
            return;
        }
        final InetAddress destinationAddress = clientDevice.getAddress();

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(SOCKET_TIMEOUT);
            socket.setBroadcast(true);
        } catch (SocketException e) {
            if (socket != null) {
                ItvLog.d(TAG, "Socket init failed, closing: " + socket.toString());
                socket.close();
            }

            ItvLog.e(TAG, e.toString());
            return;
        }

        try {
            new ParallelTask<DatagramSocket, Void, Void>() {
                @Override
                protected Void doInBackground(DatagramSocket... datagramSockets) {
                    try {
                        try {
                            if (delay != 0) {
                                synchronized (datagramSockets[0]) {
                                    // wait serves as a timed sleep here; it requires holding the
                                    // socket's monitor, hence the synchronized block.
                                    datagramSockets[0].wait(delay);
                                }
                            }

                            if (destinationAddress != null) {
                                DatagramPacket packet = new DatagramPacket(command.getBytes(), 0, command.getBytes().length, destinationAddress, LISTENER_PORT);
                                datagramSockets[0].send(packet);

                                ItvLog.d(TAG, command + " sent to " + destinationAddress.getHostAddress());
                            }
                        } catch (SocketException | InterruptedException e) {
                            ItvLog.e(TAG, e.toString());
                        } catch (IOException ioe) {
                            ItvLog.e(TAG, "Unable to send: " + command);
                        }
                    } finally {
                        // The socket is closed here after the send attempt, whether or not it
                        // succeeded.
                        if (datagramSockets[0] != null) {
                            datagramSockets[0].close();
                        }
                    }

                    return null;
                }
            }.exec(socket);
        } catch (Exception e) {
            // If the task cannot be started, its finally block never runs, so the socket is closed
            // here instead.
            ItvLog.e(TAG, e.toString());

            socket.close();
        }
    }

    /**
     * continueRun is cleared before the close, so the thread, woken by the closed-socket
     * exception, leaves the loop instead of receiving again.
     */
    private void closeSockets() {
        continueRun = false;

        if (listenerSocket != null)
            listenerSocket.close();
    }

    /**
     * After this, getInstance throws and isInstantiated returns false until instantiate is called
     * again.
     */
    public static void release() {
        if (mInstance != null) {
            mInstance.closeSockets();
        }

        mInstance = null;
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    @Override
    public void cleanup() {
    }
}
