/*
 * Exercises the on-demand page on a 1280x720 television configuration, logging in the second
 * account against a per-test copy of the stub backend data. start() can edit that data with
 * replacement pairs, launches the app, waits for the guide and walks to the page through
 * openOnDemand. Tests then press keys and check the visible texts, the dot count of the visible
 * RecyclerDotsView, the launched PlaybackActivity and its position extra, and toasts. Bookmarks
 * are set directly through the session's edge manager, and some tests rewrite the data mid-test so
 * that later requests fail.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.RecyclerDotsView;

import org.json.JSONObject;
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
import java.util.List;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class OnDemandTest {
    /**
     * The description of the first featured item, which the superhero card shows whenever its
     * metadata is displayed.
     */
    private static final String HARBOUR_LIGHTS = "A fishing town keeps its secrets along the Grand Harbour.";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    private File data;

    /** Logs in Luca (no PIN) with the data file changed by the replacements, and opens the on-demand page. */
    private AppDriver start(String... dataReplacements) throws Exception {
        data = folder.newFile("data.json");
        Files.copy(Paths.get("stubs/backend/data.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The replacements are written before the driver exists, so the app sees the edited data
        // from its first request.
        replaceInData(dataReplacements);
        driver = new AppDriver(data);
        // The 1000 ms wait gives the guide time to load before openOnDemand starts pressing keys.
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER").waitFor(1000);
        return openOnDemand();
    }

    /** From the guide home opens on: its lineup row, home's menu, the On Demand entry, its page. */
    private AppDriver openOnDemand() throws Exception {
        return driver.press("BACK").press("DPAD_LEFT").press("DPAD_DOWN").press("DPAD_RIGHT");
    }

    /**
     * Takes its arguments in pairs, a target followed by its replacement, and applies them in
     * order to every occurrence. For example, "\"playback\": true" then "\"playback\": false"
     * turns playback rights off everywhere. An odd count throws ArrayIndexOutOfBoundsException at
     * the last target, and an empty call rewrites the file unchanged.
     */
    private void replaceInData(String... replacements) throws Exception {
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    /** The dots of the hover card on screen. */
    private int dots() {
        RecyclerDotsView dots = find(driver.top().getWindow().getDecorView());
        // -1 stands for "no visible dots view", so any assertion that expects a real count fails
        // when the view is missing.
        return dots != null ? dots.getDotCount() : -1;
    }

    /**
     * Searches depth first in child order and returns the first RecyclerDotsView that isShown.
     * Hidden dots views are passed over, so the search goes on to later branches.
     */
    private static RecyclerDotsView find(View view) {
        if (view instanceof RecyclerDotsView && view.isShown()) {
            return (RecyclerDotsView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerDotsView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Presses the key the given number of times; zero presses nothing. It returns the driver so
     * calls can be chained.
     */
    private AppDriver press(String key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            driver.press(key);
        }
        return driver;
    }

    /** Clicks the focused episode: the playback screen opens at the position (seconds). */
    private AppDriver assertPlaysFrom(String title, long position) throws Exception {
        driver.press("DPAD_CENTER");
        assertTrue(driver.top() instanceof PlaybackActivity);
        assertTrue(driver.texts().contains(title));
        // The -1 default makes a missing position extra fail against any expected position of zero
        // or more.
        assertEquals(position, driver.top().getIntent().getLongExtra(PlaybackActivity.EXTRA_POSITION, -1));
        return driver;
    }

    private void bookmark(String episodeId, int position) throws Exception {
        // The asset carries only its id and the given position, which is all the bookmark set here
        // holds.
        ItvVodAssetObject episode = new ItvVodAssetObject(new JSONObject().put("id", episodeId));
        episode.setPosition(position);
        ItvSession.getInstance().getEdgeManager().setBookmark(episode);
    }

    @Test
    public void pageShowsTheStripesAndTheSuperheroCardOfTheFocusedItem() throws Exception {
        List<String> texts = start().texts();
        assertTrue(texts.containsAll(List.of("Featured", "> Harbour Lights", "Harbour Lights (2021)", HARBOUR_LIGHTS, "All series")));
        // Per the messages, the stripe has 8 items and shows 6 dots at first. Five moves right
        // reach the sixth item, and one more loads the next page, raising the count to 7.
        assertEquals("the first page of the stripe's 8 items", 6, dots());

        press("DPAD_RIGHT", 5);
        assertTrue(driver.texts().containsAll(List.of("> Arrival", "Arrival (2021)", "A stranger comes ashore.")));
        driver.press("DPAD_RIGHT");
        assertEquals("the next page loaded, up to maxItems", 7, dots());
    }

    @Test
    public void superheroCardShowsTitleAndDescriptionAsTheStyleSays() throws Exception {
        // The style is switched so the title is never shown and the metadata only on focus: the
        // focused item's description appears, but the "(2021)" title line does not.
        start("\"contentTitle\": \"ON_FOCUS\", \"metadata\": \"ALWAYS\"", "\"contentTitle\": \"NEVER\", \"metadata\": \"ON_FOCUS\"");
        List<String> texts = driver.texts();
        assertTrue(texts.contains(HARBOUR_LIGHTS));
        assertFalse(texts.contains("Harbour Lights (2021)"));
    }

    @Test
    public void seriesShowsItsSeasonsAndTheEpisodesOfTheChosenOne() throws Exception {
        start().press("DPAD_CENTER");
        // Opening the focused series lists both seasons and episodes 1 to 6 of the chosen one.
        // Episode 8 arrives only with the next page, after five moves right. Up then focuses the
        // season row, and right plus centre pick the other season, whose episodes replace the
        // list.
        assertTrue(driver.texts().containsAll(List.of("Harbour Lights (2021)", "Season 1", "Season 2", "> 1. Arrival", "6. Old Debts")));
        assertFalse("the season's next page", driver.texts().contains("8. Open Sea"));
        press("DPAD_RIGHT", 5);
        assertTrue(driver.texts().contains("8. Open Sea"));

        driver.press("DPAD_UP");
        assertTrue(driver.texts().contains("> Season 1"));
        driver.press("DPAD_RIGHT").press("DPAD_CENTER");
        List<String> texts = driver.texts();
        assertTrue(texts.containsAll(List.of("> 1. Return", "4. Last Light")));
        assertFalse(texts.contains("2. Low Tide"));
    }

    @Test
    public void aSeasonLeftByTheReloadAfterPlaybackFeedsNoMoreEpisodes() throws Exception {
        start().press("DPAD_CENTER");
        VodSeriesFragment series = (VodSeriesFragment) ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentByTag(VodSeriesFragment.TAG);
        // Keeps the season object that was on screen before playback. After the details have
        // reloaded and another season has been chosen, loadMore is called on this stale object.
        ItvVodSeasonObject shown = (ItvVodSeasonObject) ((ListRow) series.getAdapter().get(0)).getAdapter().get(0);
        // back from playback the series' details load again; then Season 2 is chosen
        assertPlaysFrom("Arrival", 0).press("BACK");
        driver.press("DPAD_UP").press("DPAD_RIGHT").press("DPAD_CENTER");
        // the next page of the season shown before the reload, asked for before it and arriving after it
        shown.loadMore();
        // Waits for the stale page to arrive; the other season's episodes must stay as they were,
        // without "2. Low Tide".
        driver.waitFor(100);
        List<String> texts = driver.texts();
        assertTrue(texts.containsAll(List.of("> 1. Return", "4. Last Light")));
        assertFalse(texts.contains("2. Low Tide"));
    }

    @Test
    public void episodePlaysFromItsBookmarkUnlessInsideTheEndCredits() throws Exception {
        start();
        // Episode 1's bookmark at 2650 falls inside its end credits and episode 2's at 600 does
        // not. So focus starts on episode 2, which plays from 600, while episode 1 plays from 0.
        bookmark("hl-1-1", 2650);
        bookmark("hl-1-2", 600);
        driver.press("DPAD_CENTER");
        assertTrue("the series goes on with its first episode not watched", driver.texts().contains("> 2. Low Tide"));
        assertPlaysFrom("Low Tide", 600).press("BACK").press("DPAD_LEFT");
        assertPlaysFrom("Arrival", 0);
    }

    @Test
    public void episodeWithoutPlaybackRightsOpensDetails() throws Exception {
        // With playback rights off, opening the series and then the episode shows the episode's
        // details instead of the playback screen.
        start("\"playback\": true", "\"playback\": false").press("DPAD_CENTER").press("DPAD_CENTER");
        assertTrue(driver.texts().containsAll(List.of("Arrival", "A stranger comes ashore.")));
        assertFalse(driver.top() instanceof PlaybackActivity);
    }

    @Test
    public void seriesWhoseDetailsFailShowsTheErrorAndCloses() throws Exception {
        start();
        // Changing the series id "ks" makes the later details request for that series fail. The
        // error toast appears and the page stays, with focus still on that series.
        replaceInData("\"id\": \"ks\"", "\"id\": \"ks-gone\"");
        driver.press("DPAD_RIGHT").press("DPAD_CENTER");
        String error = driver.app.getString(R.string.error_fragment_message);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(driver.texts().containsAll(List.of("> Kitchen Stars", "Featured")));

        // Clearing the toasts ensures the next assertion sees a toast from the second series
        // rather than the one left over from the first.
        ShadowToast.reset();
        driver.press("DPAD_RIGHT").press("DPAD_CENTER");
        assertEquals("a series restricted by the parental settings", error, ShadowToast.getTextOfLatestToast());
        assertTrue(driver.texts().contains("> Night Shift"));
    }
}
