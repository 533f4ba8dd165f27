/*
 * Robolectric tests that drive the whole app through AppDriver against a stub backend data file,
 * and check what the guide shows and does. start() copies the stub data into a temporary file,
 * applies text replacements to it, launches the app and enters the guide. Each test then presses
 * keys and asserts on the texts shown, the top activity, toasts, the player's log or the session's
 * recordings. program() and title() read the same data file to work out which program should be on
 * air at a time, so the expected titles follow the clock. tearDown() stops the driver after each
 * test.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.Intent;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvSchedule;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class EpgGuideTest {
    /**
     * Half an hour in milliseconds, used to round times down to half-hour boundaries in the
     * catch-up and recording checks.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000L;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    /**
     * Set by start(), so program() and title() only work once start() has run.
     */
    private File data;

    /** Logs in Luca (no PIN): home opens on the guide. */
    private AppDriver start(String... dataReplacements) throws Exception {
        data = folder.newFile("data.json");
        Files.copy(Paths.get("stubs/backend/data.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Replacements come in pairs, the target text then its replacement; String.replace changes
        // every occurrence of the target.
        for (int i = 0; i < dataReplacements.length; i += 2) {
            json = json.replace(dataReplacements[i], dataReplacements[i + 1]);
        }
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        driver = new AppDriver(data);
        // The right and center presses plus the one-second wait leave the guide loaded, which
        // every test takes as its starting point.
        return driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER").waitFor(1000);
    }

    @After
    public void tearDown() {
        // Null when a test failed before start() built the driver.
        if (driver != null) {
            driver.stop();
        }
    }

    /** The data file's program of the channel at the time: its daily list laid back to back from midnight UTC. */
    private JSONObject program(int channelId, long time) throws Exception {
        // The file is read again on each call, so the expected programs include the test's
        // replacements.
        JSONArray daily = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("schedule").getJSONArray(String.valueOf(channelId));
        // Milliseconds since midnight UTC, turned into minutes; for example, 01:15 UTC gives 75.
        long minute = time % (24 * 60 * 60 * 1000L) / 60000;
        // Subtracts each program's length until the count goes negative; the index wraps, so a
        // list shorter than a day repeats. With lengths 60 and 30, minute 75 leaves 15 after the
        // first and -15 after the second, which is returned.
        for (int i = 0; ; i = (i + 1) % daily.length()) {
            minute -= daily.getJSONObject(i).getLong("minutes");
            if (minute < 0) {
                return daily.getJSONObject(i);
            }
        }
    }

    private String title(int channelId, long time) throws Exception {
        return program(channelId, time).getString("title");
    }

    /** The playback screen opened: its title and mode; Back closes it. */
    private void assertPlayback(String title, String mode) throws Exception {
        // The mode is compared with the intent's extra, which holds the PlayMode name that
        // PlaybackActivity.start puts there.
        assertTrue(driver.top() instanceof PlaybackActivity);
        Intent intent = driver.top().getIntent();
        assertEquals(mode, intent.getStringExtra(PlaybackActivity.EXTRA_MODE));
        assertTrue(driver.texts().contains(title));
        // Back closes playback, so the test's next presses act on the screen that opened it.
        driver.press("BACK");
    }

    private static boolean clickText(android.view.View view, String text) {
        // Needs an exact text match; the search is depth-first. A match whose click returns false
        // lets the search go on through its siblings.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void homeOpensOnTheGuideWithTheChannelListsAndTheProgramsOnAir() throws Exception {
        List<String> texts = start().texts();
        long now = System.currentTimeMillis();
        // The "> " prefix marks the item in focus, here the first channel's program on air.
        assertTrue(texts.containsAll(List.of("All channels", "News & Sport", "1  GO One", "2  GO News", "3  GO Sport", "4  GO Cinema",
                "5  GO Box Office", "> " + title(1, now), title(2, now), title(3, now), title(5, now))));

        // Back moves the focus to the channel lists; a click chooses one (the host's text bounds are empty, so its items have no width to take the focus)
        driver.press("BACK");
        assertTrue(driver.texts().contains("> All channels"));
        // Clicked rather than focused, for the reason given just above.
        clickText(driver.top().getWindow().getDecorView(), "News & Sport");
        driver.waitFor(1000);
        texts = driver.texts();
        assertTrue(texts.containsAll(List.of("2  GO News", "3  GO Sport", title(3, now))));
        // The chosen list leaves out channels 1 and 5.
        assertFalse(texts.contains("1  GO One"));
        assertFalse(texts.contains("5  GO Box Office"));
    }

    @Test
    public void withoutChannelListsTheGuideStillShows() throws Exception {
        // the backend has no channel lists, and the user has chosen none
        start("\"channelLists\": [", "\"channelLists\": [], \"unused\": [");
        assertTrue(driver.top().findViewById(R.id.grid).isShown());
    }

    @Test
    public void leavingTheGuideDuringAListSwitchLeavesNoLoadingScreenToShow() throws Exception {
        start().press("BACK");
        // the user clicks a list and at once chooses On Demand, before the list's channels arrive (taken first, as the
        // choice is posted before the answer)
        ((SingleActivity) driver.top()).getHomeFragment().setSelectedPosition(1);
        clickText(driver.top().getWindow().getDecorView(), "News & Sport");
        driver.waitFor(1000);
        assertTrue(driver.texts().contains("Featured"));
    }

    @Test
    public void aChannelOrARunningProgramPlaysLiveAPastOneCatchUpAndPayPerViewOpensDetails() throws Exception {
        // DOWN moves from the first channel's program to channel 2's program on air.
        start().press("DPAD_DOWN").press("DPAD_CENTER");
        long now = System.currentTimeMillis();
        assertPlayback(title(2, now), "LIVE");

        driver.press("DPAD_LEFT").press("DPAD_CENTER");
        // LEFT moves to the previous, past program; center opens its details, with Play in focus.
        assertTrue("a past program without the play key opens details", driver.texts().contains("> Play"));
        driver.press("BACK").press("MEDIA_PLAY");
        // The start of the half hour before the one now running; for example, at 10:47 it gives
        // 10:17, rounded down to 10:00, so the stream runs from 10:00 to 10:30.
        long start = (now - HALF_HOUR) / HALF_HOUR * HALF_HOUR;
        // The last entry under the player's tag is the most recent open.
        List<ShadowLog.LogItem> opened = ShadowLog.getLogsForTag("VOCommonPlayerImpl");
        assertEquals("the player opened the program's catch-up stream",
                "open(http://127.0.0.1:18480/streams/2/" + start + "-" + (start + HALF_HOUR) + "/index.m3u8)", opened.get(opened.size() - 1).msg);
        assertPlayback(title(2, now - HALF_HOUR), "CUTV");

        // LEFT from the program on air reaches the channel itself, which plays live under the
        // channel's name.
        driver.press("DPAD_LEFT").press("DPAD_CENTER");
        assertPlayback("GO News", "LIVE");

        // Three presses down from channel 2 reach channel 5, whose pay-per-view program opens
        // details with no Play.
        driver.press("DPAD_DOWN").press("DPAD_DOWN").press("DPAD_DOWN").press("DPAD_CENTER");
        List<String> texts = driver.texts();
        assertTrue(texts.containsAll(List.of("GO Box Office", "Pay-per-view: buy this program to watch it.")));
        assertFalse(texts.contains("Play"));
    }

    @Test
    public void theRecordKeyRecordsAndStopsAFutureProgramAndPastTheQuotaTheQuotaScreenMakesRoom() throws Exception {
        // A 60-minute quota lets the third recording overflow it; right of the program on air is
        // channel 2's next program.
        start("\"recordingQuotaMinutes\": 180", "\"recordingQuotaMinutes\": 60").press("DPAD_DOWN").press("DPAD_RIGHT");
        driver.press("MEDIA_RECORD");
        assertEquals("The program is scheduled for recording.", toast());
        // The recordings count comes from the session's edge manager, so the check does not depend
        // on what the screen shows.
        assertEquals(1, ItvSession.getInstance().getEdgeManager().getRecordings().length());
        driver.press("MEDIA_RECORD");
        assertEquals("The scheduled recording is cancelled.", toast());
        assertEquals(0, ItvSession.getInstance().getEdgeManager().getRecordings().length());

        // Records three programs in a row, and the third brings up the quota screen.
        driver.press("MEDIA_RECORD").press("DPAD_RIGHT").press("MEDIA_RECORD").press("DPAD_RIGHT").press("MEDIA_RECORD");
        assertTrue(driver.texts().contains("Not enough recording space"));
        // The option below the first in focus frees space, and the recording then goes ahead.
        driver.press("DPAD_DOWN").press("DPAD_CENTER");
        assertEquals("The program is scheduled for recording.", toast());
        JSONArray recordings = ItvSession.getInstance().getEdgeManager().getRecordings();
        long now = System.currentTimeMillis();
        // The start of the next half hour; for example, 10:47 gives 11:00.
        long next = now - now % HALF_HOUR + HALF_HOUR;
        assertEquals("the oldest recording made room", 2, recordings.length());
        // The recordings left start at 11:30 and 12:00 in that example, so the one at 11:00, the
        // earliest, was deleted.
        assertEquals(next + HALF_HOUR, recordings.getJSONObject(0).getJSONObject("program").getLong("start"));
        assertEquals(next + 2 * HALF_HOUR, recordings.getJSONObject(1).getJSONObject("program").getLong("start"));
    }

    @Test
    public void infoOnAProgramOpensItsDetails() throws Exception {
        // INFO on channel 2's program on air opens its details without playing it.
        start().press("DPAD_DOWN").press("INFO");
        JSONObject program = program(2, System.currentTimeMillis());
        assertTrue(driver.texts().containsAll(List.of(program.getString("title"), program.getString("description"), "> Play")));
    }

    @Test
    public void aRestrictedProgramPlaysOnlyAfterTheParentalPin() throws Exception {
        // Channel 4's program on air is restricted.
        start().press("DPAD_DOWN").press("DPAD_DOWN").press("DPAD_DOWN").press("DPAD_CENTER");
        assertTrue(driver.texts().contains("This program is restricted. Enter the parental PIN"));
        // A wrong PIN shows an error and keeps the prompt; the second entry is accepted and
        // playback starts.
        driver.press("DPAD_CENTER").type("1234");
        assertTrue(driver.texts().contains("Incorrect PIN"));
        driver.press("DPAD_CENTER").type("0000");
        assertPlayback(title(4, System.currentTimeMillis()), "LIVE");
    }

    /** The window of the system TV guide sync: collected only after the browse, paged by overlap across block edges. */
    @Test
    public void aChannelBrowseCollectsTheScheduleThatThePageGivesByOverlap() throws Exception {
        start();
        EpgDataManager epg = SyncAdapter.valueForPromise(ItvSession.getInstance().home()).epg;
        TvChannel[] lineup = epg.getChannelLineup();
        // 45 minutes before the next multiple of 21,600,000 ms after now. The window opens one day
        // (86,400,000 ms) later and runs for 5,400,000 ms, as the last assertion uses, so it
        // straddles that boundary.
        long start = System.currentTimeMillis() / 21600000 * 21600000 + 21600000 - 45 * 60000;
        // Nothing is collected before the browse runs.
        assertFalse(epg.isEpgCollected(0, start + 86400000, 5400));

        // Run on the test's thread, so the schedule is collected by the next line.
        epg.getChannelBrowseRunnable(lineup[0], start + 86400000, 5400, EpgDataManager.getDefaultScheduleBrowseClass()).run();
        assertTrue(epg.isEpgCollected(0, start + 86400000, 5400));
        // The first program must cover the window's start, and each program must begin where the
        // one before it ended.
        List<TvProgram> programs = epg.optEpgPage(0, 1, start + 86400000, 5400, lineup).getChannelWithIndex(0);
        assertTrue(programs.get(0) instanceof AndroidTvSchedule);
        assertTrue(programs.get(0).getStartDateTime() <= start + 86400000 && programs.get(0).getEndDateTime() > start + 86400000);
        for (int i = 1; i < programs.size(); i++) {
            assertEquals(programs.get(i - 1).getEndDateTime(), programs.get(i).getStartDateTime());
        }
        TvProgram last = programs.get(programs.size() - 1);
        // The last program must reach past the window's end.
        assertTrue(last.getStartDateTime() < start + 86400000 + 5400000 && last.getEndDateTime() >= start + 86400000 + 5400000);
    }
}
