/*
 * Tests how an account resync from another screen updates home's menu. resyncWithNavPanel2()
 * rewrites the data file so the account uses nav panel 2 with the given entries, then sends the
 * resync command. The test first plays a channel and checks that the update waits until playback
 * closes. It then checks that a confirm dialog appears and the menu reloads only after OK. A later
 * resync that keeps panel 2 must reload the menu with no dialog and no toast.
 */
package com.vallenex.itvfusion.tv.yourtv.uxbyservice;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The UI update after an account resync, from the app's start: Luca is logged in, the backend changes his nav panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class UxByServiceTest {
    /**
     * The start of nav panel 1's menu in the stub data; panel 2's entries are inserted before it.
     */
    private static final String MENU_1 = "\"1\": [{\"id\": 1, \"title\": \"TV Guide\", \"type\": \"EPG\"}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    private File data;
    /**
     * The original stub text, so each resync rewrites the file from it, not from the previous
     * rewrite.
     */
    private String json;

    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    /** The backend's nav panel 2 gets the menu entries; the other screen's RESYNC ACCOUNT follows. */
    private void resyncWithNavPanel2(String entries) throws Exception {
        // Switches the account's nav panel from 1 to 2 and gives panel 2 its menu, keeping panel
        // 1's.
        Files.write(data.toPath(), json.replace("{\"id\": 1, \"name\": \"Main\"}", "{\"id\": 2, \"name\": \"Kids\"}")
                .replace(MENU_1, "\"2\": [" + entries + "], " + MENU_1).getBytes(StandardCharsets.UTF_8));
        StbManager.getInstance().onResyncCommand(new StbManager.ResyncCommand(StbManager.ResyncCommand.Type.ACCOUNT));
        // Lets the resync and any screens it opens finish before the assertions.
        driver.settle();
    }

    private List<String> homeMenu() {
        // Home's rows, in order; each header's name is one menu entry.
        ObjectAdapter rows = ((SingleActivity) driver.top()).getHomeFragment().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            names.add(((Row) rows.get(i)).getHeaderItem().getName());
        }
        return names;
    }

    @Test
    public void aChangedNavPanelWaitsForPlaybackToEndThenAsksAndReloadsTheMenuWhileNoChangeReloadsSilently() throws Exception {
        data = folder.newFile("data.json");
        json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        driver = new AppDriver(data);
        // Enters the guide, moves left until channel 1 is in focus and plays it.
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER").waitFor(1000).pressUntilFocused("DPAD_LEFT", "1  GO One").press("DPAD_CENTER");
        assertTrue(driver.top() instanceof PlaybackActivity);
        // The dialog shows the title and body joined by a blank line.
        String message = driver.app.getString(R.string.uiassignment_msg_uiupdated_title) + "\n\n" + driver.app.getString(R.string.uiassignment_msg_uiupdated);

        resyncWithNavPanel2("{\"id\": 1, \"title\": \"TV Guide\", \"type\": \"EPG\"}, {\"id\": 3, \"title\": \"Cartoons\", \"type\": \"VOD\"}");
        assertTrue("it waits while playback is in front", driver.top() instanceof PlaybackActivity);
        // Closing playback lets the held update go ahead.
        driver.top().finish();
        driver.settle();
        assertTrue(driver.texts().containsAll(List.of(message, "> OK")));
        // The menu is the one from before the resync until the dialog is confirmed.
        assertEquals("home keeps its menu until OK", List.of("TV Guide", "On Demand"), homeMenu());

        // OK closes the dialog, reloads the menu and shows the success toast.
        driver.press("DPAD_CENTER");
        assertFalse(driver.texts().contains(message));
        assertEquals(List.of("TV Guide", "Cartoons"), homeMenu());
        assertEquals(driver.app.getString(R.string.uiassignment_msg_nt_success), ShadowToast.getTextOfLatestToast());

        // Counted so the next check can prove the silent reload adds no toast.
        int toasts = ShadowToast.shownToastCount();
        resyncWithNavPanel2("{\"id\": 1, \"title\": \"TV Guide\", \"type\": \"EPG\"}, {\"id\": 4, \"title\": \"Music\", \"type\": \"VOD\"}");
        assertFalse(driver.texts().contains(message));
        // Panel 2 is already in use, so only the menu entries change.
        assertEquals("the same nav panel reloads silently", List.of("TV Guide", "Music"), homeMenu());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
