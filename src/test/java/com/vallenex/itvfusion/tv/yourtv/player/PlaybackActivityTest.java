/*
 * Tests the playback screen reached from a normal start. setUp copies the stub backend data, logs
 * in the second account, waits for the guide, presses left until "1  GO One" has focus and opens
 * it. The first test checks the channel banner, the logo bitmap, the licence error that appears
 * only after the player's retries, and the toast shown for trick play. The second sends the app
 * home and rewrites the schedule between two parental rechecks, so that the second recheck finds
 * the program restricted and ends playback.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.telvinex.OSMPPlayer.VOOSMPType;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
import java.nio.file.StandardCopyOption;
import java.util.List;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playback screen from the app's start: Luca chooses the first channel on the guide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PlaybackActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        data = folder.newFile("data.json");
        Files.copy(Paths.get("stubs/backend/data.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        driver = new AppDriver(data);
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER").waitFor(1000).pressUntilFocused("DPAD_LEFT", "1  GO One").press("DPAD_CENTER");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void aChannelOpensWithItsBannerAndTheLicenceFailureShowsTheErrorAfterTheRetries() throws Exception {
        Activity playback = driver.top();
        assertTrue(playback instanceof PlaybackActivity);
        assertTrue(driver.texts().containsAll(List.of("GO One", "1", "All channels")));
        ImageView logo = playback.findViewById(R.id.fullscreen_channel_logo);
        // A width of 32 is how the test tells the backend's logo bitmap apart from any other
        // drawable.
        assertEquals("the backend's logo", 32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        // The expected message embeds the numeric value of the player's VO_OSMP_ERR_LICENSE_FAIL
        // code.
        String error = playback.getString(R.string.playback_error, VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL.getValue());
        assertFalse("the player retries first", driver.texts().contains(error));
        // The error is absent right after opening and present after 10000 ms, by which point the
        // retries are over.
        driver.waitFor(10000);
        assertTrue(driver.texts().contains(error));

        driver.press("MEDIA_FAST_FORWARD");
        // Fast forward is refused with the interaction-disabled toast.
        assertEquals(playback.getString(R.string.playback_msg_interaction_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inTheBackgroundTheRecheckFinishesPlaybackOnceTheProgramIsRestricted() throws Exception {
        Activity playback = driver.top();
        // The first recheck runs with the data unchanged, so the activity stays on top and is not
        // finishing.
        driver.home().waitFor(PlaybackHandler.PARENTAL_RECHECK_DELAY_MILLIS);
        assertSame("unrestricted: it plays on", playback, driver.top());
        assertFalse(playback.isFinishing());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        // Sets rating 18 on every program under schedule key "1" and writes the whole JSON back.
        // One more PARENTAL_RECHECK_DELAY_MILLIS is then enough for the activity to be destroyed.
        JSONArray programs = json.getJSONObject("schedule").getJSONArray("1");
        for (int i = 0; i < programs.length(); i++) {
            programs.getJSONObject(i).put("rating", 18);
        }
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        driver.waitFor(PlaybackHandler.PARENTAL_RECHECK_DELAY_MILLIS);
        assertTrue("the next recheck finds it restricted", playback.isDestroyed());
    }
}
