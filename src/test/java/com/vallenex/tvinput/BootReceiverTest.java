package com.vallenex.tvinput;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.AppDriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void bootLaunchesTheAppOnlyWithLaunchOnBootOnAndSetupComplete() throws Exception {
        ContentResolver resolver = driver.app.getContentResolver();
        driver.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull("launch on boot is off by default", driver.top());

        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putBoolean(BootReceiver.PREF_LAUNCH_ON_BOOT, true).commit();
        Settings.Secure.putInt(resolver, "user_setup_complete", 0);
        driver.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull("setup not complete", driver.top());

        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        driver.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(driver.top() instanceof SingleActivity);
    }

    @Test
    public void bootBringsTheAppToTheFrontOnAManagedDevice() throws Exception {
        File data = folder.newFile("data.json");
        Files.writeString(data.toPath(), Files.readString(Paths.get("stubs/backend/data.json")).replace("\"managed\": false", "\"managed\": true"));
        driver.stop();
        driver = new AppDriver(data);
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER").waitFor(1000).press("BACK").press("BACK");
        assertNull("back on home leaves the app", driver.top());

        driver.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(driver.top() instanceof SingleActivity);
    }

    @Test
    public void lockedBootSchedulesTheCleanupThatForgetsTheLogin() throws Exception {
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER");
        assertTrue(SingleActivity.isLoggedIn(driver.app));
        File cached = new File(driver.app.getCacheDir(), "cached");
        assertTrue(cached.createNewFile());

        driver.broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        List<JobInfo> jobs = driver.app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertTrue(jobs.stream().anyMatch(job -> job.getService().getClassName().equals(DataCleanupService.class.getName())));
        driver.runJob(DataCleanupService.class.getName());

        assertFalse(SingleActivity.isLoggedIn(driver.app));
        assertTrue(SingleActivity.getLoginPreferences(driver.top()).getAll().isEmpty());
        assertFalse(ItvSession.getInstance().getPreferences().contains("login_data"));
        assertFalse(cached.exists());
    }
}
