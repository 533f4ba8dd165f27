/*
 * Reacts to the two boot broadcasts. On the locked-boot broadcast it schedules a data cleanup if a
 * resource flag enables it. On the normal boot-completed broadcast it opens the app's leanback
 * launcher activity, but only when launch-on-boot is enabled and the device setup wizard has
 * finished.
 */
package com.vallenex.tvinput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;

import mt.com.go.iptv.android.devices.R;

public class BootReceiver extends BroadcastReceiver {

    public static final String TAG = "BootReceiver";

    public static final String PREF_LAUNCH_ON_BOOT = "PREF_LAUNCH_ON_BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch checks a different action, so a single intent triggers at most one of them.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction()) && shouldCleanupDataOnBoot(context)) {
            DataCleanupService.scheduleDataCleanup(context, "Device boot");
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isLaunchOnBootEnabled(context)) {
            try {
                // getInt without a default throws SettingNotFoundException when the key is
                // missing; the catch below then skips the launch.
                int userSetupComplete = Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete");
                ItvLog.d(TAG, "User setup complete: " + userSetupComplete);

                // Check the secure setting "user_setup_complete". If it is 1, the
                // Setup Wizard has been completed and home activity can be launched.
                if (1 == userSetupComplete) {
                    ItvLog.d(TAG, "Launch application on boot");
                    context.startActivity(
                            context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName()));
                }
            } catch (Settings.SettingNotFoundException e) {
                ItvLog.d(TAG, "Can' find property user_setup_complete", e);
            }
        }
    }

    private boolean isLaunchOnBootEnabled(Context context) {
        // A managed device always launches on boot. Otherwise the stored preference decides, and
        // the launch_on_boot resource is the fallback when no preference has been saved.
        return ItvSession.getInstance().isMangedDevice() || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_LAUNCH_ON_BOOT, context.getResources().getBoolean(R.bool.launch_on_boot));
    }

    private boolean shouldCleanupDataOnBoot(Context context) {
        return context.getResources().getBoolean(com.vallenex.android.R.bool.data_cleanup_on_boot);
    }
}
