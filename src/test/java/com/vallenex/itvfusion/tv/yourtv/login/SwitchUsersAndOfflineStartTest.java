package com.vallenex.itvfusion.tv.yourtv.login;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchUsersAndOfflineStartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private boolean spinnerShown() {
        return ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.choose_account_view) instanceof LoadingFragment;
    }

    private boolean deviceIdShown() {
        return driver.texts().contains("Device ID " + ItvSession.getInstance().getSessionData().getDeviceId());
    }

    @Test
    public void returningToTheAppOpensTheSwitchUsersScreenOverHome() throws Exception {
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER");

        driver.home().launchAgain();
        assertTrue("the account screen over home, on the logged-in user", driver.texts().containsAll(List.of("Maria", "> Luca", "Kids")));
        assertFalse(driver.texts().contains("Account ID 1002"));
        driver.press("DPAD_CENTER");
        assertTrue("the same user closes it", driver.texts().contains("Account ID 1002"));

        driver.home().launchAgain().press("DPAD_LEFT").press("DPAD_CENTER").press("BACK").press("BACK");
        assertTrue("back returns to the first user", driver.texts().contains("Account ID 1002"));
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());

        driver.home().launchAgain().press("DPAD_LEFT").press("DPAD_CENTER").press("DPAD_CENTER").type("1234");
        assertTrue("another user with its PIN", driver.texts().containsAll(List.of("> Maria", "Account ID 1001")));
    }

    @Test
    public void withTheSwitchOnReturningGoesStraightToHome() throws Exception {
        driver.launch().press("DPAD_DOWN").press("DPAD_DOWN");
        assertTrue(driver.texts().contains("> " + driver.app.getString(R.string.do_not_show_this_screen)));
        driver.press("DPAD_CENTER").press("DPAD_UP").press("DPAD_RIGHT").press("DPAD_CENTER");

        driver.home().launchAgain();
        assertTrue(driver.texts().containsAll(List.of("> Luca", "Account ID 1002")));
    }

    @Test
    public void firstStartWithoutConnectionWaitsForItThenGoesOn() throws Exception {
        ConnectivityManager connectivity = driver.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        driver.launch();
        assertTrue(spinnerShown());
        assertFalse(deviceIdShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        driver.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertFalse(spinnerShown());
        assertTrue("the accounts load as on a normal start", deviceIdShown());
    }

    @Test
    public void withoutConnectionTheWaitEndsAfterEightSeconds() throws Exception {
        ConnectivityManager connectivity = driver.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        driver.launch().waitFor(8000);
        assertFalse(spinnerShown());
        assertTrue(driver.texts().containsAll(List.of("> Maria", "Luca")));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        driver.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertFalse("a connection after the wait no longer goes on by itself", deviceIdShown());
    }
}
