/*
 * Drives the account chooser end to end against a stub backend whose data is a JSON file copied
 * into a temporary folder for each test. start() copies the fixture, hands the file to AppDriver
 * and launches the app. Tests then edit that file in place to change what the backend answers
 * next, and send key presses through the driver. They assert on the visible texts, on the
 * session's account ID, and on the account list fetched straight from the backend. start() must
 * run before any helper that uses data or driver.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Looper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    private File data;

    private AppDriver start() throws Exception {
        // A per-test copy keeps each test's edits out of the shared fixture under stubs/backend.
        data = folder.newFile("data.json");
        Files.copy(Paths.get("stubs/backend/data.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        driver = new AppDriver(data);
        return driver.launch();
    }

    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    /**
     * Inserts count accounts by replacing the opening text of the "accounts" array, so they come
     * before the existing entries. With count 3 it adds accountIds "200", "201" and "202", named
     * Extra0 to Extra2, each with an empty PIN and loginRequired false. Each inserted entry ends
     * with a comma, so the array must already hold at least one entry. Every occurrence of the
     * opening text gets the insertion.
     */
    private void addAccountsToData(int count) throws Exception {
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        StringBuilder accounts = new StringBuilder("\"accounts\": [");
        for (int i = 0; i < count; i++) {
            accounts.append("{\"accountId\": \"20").append(i).append("\", \"name\": \"Extra").append(i)
                    .append("\", \"pin\": \"\", \"loginRequired\": false},");
        }
        Files.write(data.toPath(), json.replace("\"accounts\": [", accounts).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asks the backend for its accounts without going through the UI. It builds LoginData from the
     * app's server_url string and blocks on the requestAccounts promise; the accounts are in the
     * second element of the result. Tests use it to confirm that creations and deletions reached
     * the backend.
     */
    private List<String> backendAccountNames() throws Exception {
        ItvSession session = ItvSession.getInstance();
        ItvSession.LoginData loginData = new ItvSession.LoginData(driver.app.getString(R.string.server_url), "", null, "test",
                SessionDataManager.UsernameType.ACCOUNT_ID, false, false, true);
        List<String> names = new ArrayList<>();
        for (UserAccountObject account : SyncAdapter.valueForPromise(session.requestAccounts(loginData, true)).second) {
            names.add(account.getName());
        }
        return names;
    }

    private String pinError() {
        return driver.app.getString(R.string.account_chooser_incorrect_pin);
    }

    @Test
    public void accountCardsShowTheBackendAccountsAndTheDeviceId() throws Exception {
        List<String> texts = start().texts();
        // The "> " prefix marks the focused card. The first account has focus at launch, and with
        // three accounts the "Add user" card is still offered.
        assertTrue(texts.containsAll(List.of("> Maria", "Luca", "Kids", "Add user")));
        assertTrue(texts.contains("Device ID " + ItvSession.getInstance().getSessionData().getDeviceId()));
    }

    @Test
    public void resyncReloadsTheAccountsAndSixAccountsLeaveNoAddUser() throws Exception {
        start();
        // The fixture holds three accounts, so adding three makes six, and at six the "Add user"
        // card is no longer offered.
        addAccountsToData(3);
        StbManager.getInstance().onResyncCommand(new StbManager.ResyncCommand(StbManager.ResyncCommand.Type.ACCOUNT));
        // The reload that the resync command triggers happens after ItvSession.RESYNC_DELAY, so
        // the screen is read only after that wait.
        driver.waitFor(ItvSession.RESYNC_DELAY);

        List<String> texts = driver.texts();
        assertTrue("the resync reloads the accounts", texts.containsAll(List.of("Extra0", "Extra1", "Extra2", "Kids")));
        assertFalse(texts.contains("Add user"));
    }

    @Test
    public void accountsRequestFailingAfterTheAppLeftShowsItsErrorAtTheNextLaunch() throws Exception {
        start();
        // A lone "{" is not valid JSON, so the accounts request made by the following resync
        // fails.
        Files.write(data.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        StbManager.getInstance().onResyncCommand(new StbManager.ResyncCommand(StbManager.ResyncCommand.Type.ACCOUNT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ItvSession.RESYNC_DELAY));
        // The app goes to the background and is launched again; the failure from the earlier
        // resync must then be shown as error_accounts_load.
        driver.home().launchAgain();
        assertTrue(driver.texts().contains(driver.app.getString(R.string.error_accounts_load)));
    }

    @Test
    public void pinAccountLogsInOnlyWithTheRightPin() throws Exception {
        // The first account requires a PIN, so opening it brings up the PIN prompt instead of
        // home.
        start().press("DPAD_CENTER").press("DPAD_CENTER");
        assertTrue(driver.texts().contains("Enter the PIN of this profile"));

        // An empty PIN and the wrong PIN 9999 both show the PIN error, and no home fragment exists
        // until the right PIN 1234 logs in account "1001".
        driver.press("ENTER");
        assertTrue("empty PIN", driver.texts().contains(pinError()));
        driver.press("DPAD_CENTER").press("9").press("9").press("9").press("9").press("ENTER");
        assertTrue("wrong PIN", driver.texts().contains(pinError()));
        assertNull(((SingleActivity) driver.top()).getHomeFragment());

        driver.press("DPAD_CENTER").type("1234");
        assertNotNull(((SingleActivity) driver.top()).getHomeFragment());
        assertEquals("1001", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void accountWithoutPinLogsInAtOnce() throws Exception {
        // One move right focuses the second account, which has no PIN, so a single centre press
        // logs in account "1002".
        start().press("DPAD_RIGHT").press("DPAD_CENTER");
        assertNotNull(((SingleActivity) driver.top()).getHomeFragment());
        assertEquals("1002", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void addUserWizardChecksThePinAndCreatesTheAccount() throws Exception {
        // Three moves right pass the three accounts and reach "Add user". The wizard asks in turn
        // for the main profile's PIN, a name, and a new PIN entered twice. "12a4" is rejected
        // because it contains a letter.
        start().press("DPAD_RIGHT").press("DPAD_RIGHT").press("DPAD_RIGHT").press("DPAD_CENTER");
        assertTrue(driver.texts().contains("Enter the PIN of the main profile"));
        driver.press("DPAD_CENTER").press("1").press("2").press("3").press("4").press("ENTER");
        driver.press("DPAD_CENTER").press("E").press("V").press("A").press("ENTER");
        assertTrue(driver.texts().contains("Set a PIN for the new user"));

        driver.press("DPAD_CENTER").type("12a4");
        assertTrue(driver.texts().contains("The PIN must contain digits only"));
        driver.press("DPAD_CENTER").type("5678");
        driver.press("DPAD_CENTER").type("5678");

        // The name pressed as E, V, A appears as "eva" both on the focused card and in the
        // backend's list.
        assertTrue("the new account is listed and selected", driver.texts().contains("> eva"));
        assertTrue(backendAccountNames().contains("eva"));
    }

    @Test
    public void addUserStopsAtAWrongMasterPinAndShowsTheBackendsRefusal() throws Exception {
        start().press("DPAD_RIGHT").press("DPAD_RIGHT").press("DPAD_RIGHT").press("DPAD_CENTER");
        // A wrong main PIN keeps the wizard on the same step and shows the PIN error there.
        driver.press("DPAD_CENTER").type("4321");
        assertTrue(driver.texts().containsAll(List.of(pinError(), "Enter the PIN of the main profile")));

        driver.press("DPAD_CENTER").type("1234");
        driver.press("DPAD_CENTER").type("Zoe");
        // The main profile's PIN in the backend data is changed after the wizard has accepted
        // 1234. The create request sent once the new PIN is confirmed is therefore refused:
        // error_account_create is shown and the backend lists no account with the typed name. The
        // replacement hits every "pin": "1234" in the file.
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("\"pin\": \"1234\"", "\"pin\": \"0000\"").getBytes(StandardCharsets.UTF_8));
        driver.press("DPAD_CENTER").type("5678");
        driver.press("DPAD_CENTER").type("5678");

        assertTrue(driver.texts().contains(driver.app.getString(R.string.error_account_create)));
        assertFalse(backendAccountNames().contains("Zoe"));
    }

    @Test
    public void deletingAProfileRemovesItOnTheBackendAndFromTheList() throws Exception {
        // Moving down from the second card reaches its settings entry, which opens "Profile
        // settings"; the centre press there deletes the profile. The backend then lists the other
        // two accounts in their original order.
        start().press("DPAD_RIGHT").press("DPAD_DOWN").press("DPAD_CENTER");
        assertTrue(driver.texts().contains("Profile settings"));
        driver.press("DPAD_CENTER");

        assertFalse(driver.texts().contains("Luca"));
        assertEquals(List.of("Maria", "Kids"), backendAccountNames());
    }
}
