/*
 * Covers what happens when the app comes back from the background and when it starts without a
 * network. Each test launches through AppDriver, moves focus with key presses, then checks which
 * screen is in front. spinnerShown looks for a LoadingFragment in the choose_account_view
 * container. homeInFront needs a home fragment with no AccountListFragment over it. deviceIdShown
 * matches the "Device ID" text built from the session's current device ID. The session's account
 * ID shows which user ended up logged in.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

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
        // Only the fragment in choose_account_view counts, so a LoadingFragment anywhere else does
        // not make this true.
        return ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.choose_account_view) instanceof LoadingFragment;
    }

    private boolean deviceIdShown() {
        return driver.texts().contains("Device ID " + ItvSession.getInstance().getSessionData().getDeviceId());
    }

    /** Home, with no account screen over it. */
    private boolean homeInFront() {
        SingleActivity activity = (SingleActivity) driver.top();
        return activity.getHomeFragment() != null && activity.getSupportFragmentManager().findFragmentByTag(AccountListFragment.TAG) == null;
    }

    @Test
    public void returningToTheAppOpensTheSwitchUsersScreenOverHome() throws Exception {
        // Logs in the second account, which has no PIN, so every later relaunch starts with it
        // logged in.
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER");

        driver.home().launchAgain();
        // After a relaunch the chooser opens over home with focus on the logged-in account, and
        // choosing that same account closes the chooser.
        assertTrue("the account screen over home, on the logged-in user", driver.texts().containsAll(List.of("Maria", "> Luca", "Kids")));
        assertFalse(homeInFront());
        driver.press("DPAD_CENTER");
        assertTrue("the same user closes it", homeInFront());

        // Left and centre open the first account's PIN prompt; the two BACK presses leave both the
        // prompt and the chooser, and account "1002" stays logged in.
        driver.home().launchAgain().press("DPAD_LEFT").press("DPAD_CENTER").press("BACK").press("BACK");
        assertTrue("back returns to the first user", homeInFront());
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());

        // The same path, with the first account's PIN typed, switches the session to account
        // "1001".
        driver.home().launchAgain().press("DPAD_LEFT").press("DPAD_CENTER").press("DPAD_CENTER").type("1234");
        assertTrue("another user with its PIN", homeInFront());
        assertEquals("1001", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void withTheSwitchOnReturningGoesStraightToHome() throws Exception {
        // Two moves down reach the "do not show this screen" switch. The centre press sets it,
        // then up, right and centre log in the second account, so the next relaunch goes straight
        // to home.
        driver.launch().press("DPAD_DOWN").press("DPAD_DOWN");
        assertTrue(driver.texts().contains("> " + driver.app.getString(R.string.do_not_show_this_screen)));
        driver.press("DPAD_CENTER").press("DPAD_UP").press("DPAD_RIGHT").press("DPAD_CENTER");

        driver.home().launchAgain();
        assertTrue(homeInFront());
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void firstStartWithoutConnectionWaitsForItThenGoesOn() throws Exception {
        // Without a network the spinner replaces the account screen and the device ID text is
        // absent; connect() lets the start continue as it normally would.
        driver.withoutNetwork().launch();
        assertTrue(spinnerShown());
        assertFalse(deviceIdShown());

        driver.connect();
        assertFalse(spinnerShown());
        assertTrue("the accounts load as on a normal start", deviceIdShown());
    }

    @Test
    public void withoutConnectionTheWaitEndsAfterEightSeconds() throws Exception {
        // After 8000 ms the spinner is gone and the account cards show, but the device ID text is
        // missing, and calling connect() afterwards does not bring it up.
        driver.withoutNetwork().launch().waitFor(8000);
        assertFalse(spinnerShown());
        assertTrue(driver.texts().containsAll(List.of("> Maria", "Luca")));

        driver.connect();
        assertFalse("a connection after the wait no longer goes on by itself", deviceIdShown());
    }
}
