package host;

import android.content.ComponentName;

import com.aminocom.device.DeviceRemoteService;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on the Amino box: the vendor's device service (the stand-in DeviceRemoteService) can be
 * bound under its component before the app starts, as on the device. robolectric.properties names
 * this class, so the start command and the tests run the app on it.
 */
public class DeviceApp extends AndroidTvApp {
    public static final ComponentName DEVICE_SERVICE =
            new ComponentName("com.aminocom.device", "com.aminocom.device.DeviceRemoteService");

    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(DEVICE_SERVICE, new DeviceRemoteService().onBind(null));
        super.onCreate();
    }
}
