/*
 * Checks that a "RESYNC ACCOUNT" UDP datagram sent to port 7878 makes the launched app reload its
 * account screen only when the sender's address differs from the one the Wi-Fi connection reports.
 * It also checks that releasing LocalMseCommunicator leaves no multicast lock held. The shadow
 * Wi-Fi manager supplies the device's address. A temporary copy of the backend data file is edited
 * after launch so that a reload becomes visible, and AppDriver runs the app and reads its
 * on-screen texts.
 */
package com.vallenex.android.multiscreen;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.vallenex.android.ItvSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiscreenCommandTest {
    // the device's own address; the other screen sends from 127.0.0.1
    private static final String DEVICE_ADDRESS = "127.0.0.2";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;

    /**
     * The driver is null if the test failed before creating it, so only a driver that was made is
     * stopped.
     */
    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    /**
     * Binding to from with port 0 gives the packet that source address and any free port, which is
     * what lets the app tell who sent it; the packet always goes to loopback port 7878.
     */
    private static void send(String command, String from) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0))) {
            byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 7878));
        }
    }

    @Test
    public void resyncDatagramReloadsTheAccountScreenUnlessItComesFromTheDeviceItself() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(DEVICE_ADDRESS));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        File data = folder.newFile("data.json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        driver = new AppDriver(data);
        driver.launch();
        // The file is rewritten after launch, so the screen built at launch lacks the new first
        // account and only a reload can show "Nonna".
        Files.write(data.toPath(), json.replace("\"accounts\": [", "\"accounts\": [{\"accountId\": \"2001\", \"name\": \"Nonna\", "
                + "\"pin\": \"\", \"loginRequired\": false},").getBytes(StandardCharsets.UTF_8));

        send("RESYNC ACCOUNT", DEVICE_ADDRESS);
        // Waits the resync delay in real time, so the app can act on the datagram before its texts
        // are read.
        driver.waitInRealTime(ItvSession.RESYNC_DELAY);
        assertFalse("the device's own command is ignored", driver.texts().contains("Nonna"));

        send("RESYNC ACCOUNT", "127.0.0.1");
        driver.waitInRealTime(ItvSession.RESYNC_DELAY);
        assertTrue(driver.texts().contains("Nonna"));

        LocalMseCommunicator.release();
        ShadowWifiManager wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        // Polls up to 100 times at 20 ms, about two seconds in all, for the lock count to reach
        // zero, so a lock dropped shortly after release returns still passes.
        for (int i = 0; i < 100 && wifi.getActiveLockCount() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("the stopped listener holds no multicast lock", 0, wifi.getActiveLockCount());
    }
}
