package host;

import android.content.ComponentName;
import android.provider.Settings;

import com.aminocom.device.DeviceRemoteService;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on the Amino box: the vendor's device service (the stand-in DeviceRemoteService) can be
 * bound under its component before the app starts, as on the device, and the TV's set-up is complete
 * (Settings.Secure user_setup_complete = 1). robolectric.properties names this class, so the start
 * command and the tests run the app on it.
 */
public class DeviceApp extends AndroidTvApp {
    public static final ComponentName DEVICE_SERVICE =
            new ComponentName("com.aminocom.device", "com.aminocom.device.DeviceRemoteService");

    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(DEVICE_SERVICE, new DeviceRemoteService().onBind(null));
        Settings.Secure.putInt(getContentResolver(), "user_setup_complete", 1);
        super.onCreate();
    }
}
