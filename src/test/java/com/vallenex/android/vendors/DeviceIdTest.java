/*
 * Checks where the MAC behind the device ID comes from, using two Application subclasses that
 * @Config picks per test. One binds a stub device service that returns a fixed six-byte Ethernet
 * MAC. The other declares that service unbindable and installs a new VendorInfoImpl, so the MAC
 * must come from SystemProperties or stay absent. Each test launches the app through AppDriver,
 * then reads both VendorInfo and the on-screen "Device ID" text. tearDown clears the static MAC
 * property and stops the driver, so no state carries into the next test.
 */
package com.vallenex.android.vendors;

import com.aminocom.device.IDeviceRemoteService;
import com.aminocom.os.SystemProperties;
import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import host.AppDriver;
import host.DeviceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private AppDriver driver;

    /** A box whose device service tells a fixed address. */
    public static class BoxWithService extends AndroidTvApp {
        @Override
        public void onCreate() {
            // The stub is registered before super.onCreate() so that it is already bindable when
            // the app's own startup runs.
            shadowOf(this).setComponentNameAndServiceForBindService(DeviceApp.DEVICE_SERVICE, new IDeviceRemoteService.Stub() {
                @Override
                public byte[] getEthernetMacAddress() {
                    return new byte[] {0x0A, (byte) 0xBC, 0x00, 0x1F, (byte) 0xEE, 0x7D};
                }
            });
            super.onCreate();
        }
    }

    /** A box without the device service, in a new process (so the vendor class registers afresh). */
    public static class BoxWithoutService extends AndroidTvApp {
        @Override
        public void onCreate() {
            shadowOf(this).declareComponentUnbindable(DeviceApp.DEVICE_SERVICE);
            VendorInfo.setImpl(new VendorInfoImpl());
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        // This static field lives for the whole JVM, and the second test sets it after launch;
        // resetting it here keeps that value away from other tests.
        SystemProperties.ethMacAddress = null;
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    @Config(application = BoxWithService.class)
    public void theDeviceIdIsTheMacOfTheDeviceService() throws Exception {
        driver = new AppDriver().launch();

        assertEquals("0a:bc:00:1f:ee:7d", VendorInfo.getImpl().getMac());
        assertTrue(driver.texts().contains("Device ID 0a:bc:00:1f:ee:7d"));
    }

    @Test
    @Config(application = BoxWithoutService.class)
    public void withoutTheServiceTheMacComesFromTheSystemPropertiesOrIsNullAndTheAppStarts() throws Exception {
        driver = new AppDriver().launch();
        assertTrue(driver.texts().containsAll(List.of("> Maria", "Device ID ")));
        // With no service and no property at startup, the session's device ID is the empty string,
        // so the card reads just "Device ID ".
        assertEquals("", ItvSession.getInstance().getSessionData().getDeviceId());

        // Setting the property only after launch still changes what getMac returns, so the value
        // is looked up at call time rather than fixed at startup.
        SystemProperties.ethMacAddress = "00:1a:2b:3c:4d:5e";
        assertEquals("00:1a:2b:3c:4d:5e", VendorInfo.getImpl().getMac());
    }
}
