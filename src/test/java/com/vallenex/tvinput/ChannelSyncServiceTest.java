package com.vallenex.tvinput;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Programs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import host.AppDriver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelSyncServiceTest {
    private static final String SERVER = "http://127.0.0.1:18480/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver driver;
    private File data;
    private TestTvProvider tv;

    /** Logged in as Luca, GO Sport (3) without a stream. */
    private void startAndLogIn() throws Exception {
        data = folder.newFile("data.json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), UTF_8);
        Files.write(data.toPath(), json.replace("\"streams/3/index.m3u8\"", "\"\"").getBytes(UTF_8));
        tv = Robolectric.setupContentProvider(TestTvProvider.class, TvContract.AUTHORITY);
        driver = new AppDriver(data);
        driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER");
    }

    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    private List<String> channelNames() {
        List<String> names = new ArrayList<>();
        for (ContentValues channel : tv.channels) {
            names.add(channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        }
        return names;
    }

    private ContentValues channel(String name) {
        return tv.channels.get(channelNames().indexOf(name));
    }

    private List<ContentValues> programs(ContentValues channel) {
        return tv.rows(TvContract.buildProgramsUriForChannel(channel.getAsLong("_id")));
    }

    private ContentValues program(String channel, String title) {
        for (ContentValues program : programs(channel(channel))) {
            if (title.equals(program.getAsString(Programs.COLUMN_TITLE))) {
                return program;
            }
        }
        throw new AssertionError(title + " not on " + channel);
    }

    private static JSONObject providerData(ContentValues row) throws Exception {
        return new JSONObject(new String(row.getAsByteArray(Programs.COLUMN_INTERNAL_PROVIDER_DATA), UTF_8));
    }

    /** Poster, thumbnail and the restriction in the provider data. */
    private static String art(ContentValues program) throws Exception {
        return program.getAsString(Programs.COLUMN_POSTER_ART_URI) + " " + program.getAsString(Programs.COLUMN_THUMBNAIL_URI)
                + " restricted " + providerData(program).getJSONObject("custom").getBoolean("is_restricted");
    }

    @Test
    public void loginSchedulesTheSyncThatWritesTheChannelsAndTheirPrograms() throws Exception {
        startAndLogIn();
        List<JobInfo> jobs = driver.app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(2, jobs.size());
        assertTrue(jobs.get(0).isPeriodic() != jobs.get(1).isPeriodic());
        assertEquals(ChannelSyncService.class.getName(), jobs.get(1).getService().getClassName());

        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        shadowOf(driver.app.getContentResolver()).registerOutputStream(TvContract.buildChannelLogoUri(1), logo);
        long start = System.currentTimeMillis();
        driver.runJob(ChannelSyncService.class.getName());

        ContentValues one = channel("GO One");
        assertEquals("1", one.getAsString(TvContract.Channels.COLUMN_DISPLAY_NUMBER));
        assertEquals(SERVER + "streams/1/index.m3u8", providerData(one).getString("url"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/logos/1.png")), logo.toByteArray());
        List<ContentValues> programs = programs(one);
        assertTrue(programs.get(0).getAsLong(Programs.COLUMN_START_TIME_UTC_MILLIS) <= start);
        assertTrue(programs.get(programs.size() - 1).getAsLong(Programs.COLUMN_END_TIME_UTC_MILLIS) >= start + 24 * 3600000L);
        assertEquals("Guests, music and the day's talk.", program("GO One", "Daily Show").getAsString(Programs.COLUMN_SHORT_DESCRIPTION));
    }

    @Test
    public void channelsWithoutStreamAreLeftOutAndRestrictedProgramsShowNoArt() throws Exception {
        startAndLogIn();
        driver.runJob(ChannelSyncService.class.getName());

        assertEquals(List.of("GO One", "GO News", "GO Cinema", "GO Box Office"), channelNames());
        ContentValues movie = program("GO One", "Family Movie");
        assertEquals(SERVER + "logos/1.png " + SERVER + "logos/1.png restricted false", art(movie));
        assertEquals("null null restricted true", art(program("GO Cinema", "Thriller Night")));

        assertArrayEquals(new String[]{Programs.Genres.FAMILY_KIDS}, Programs.Genres.decode(movie.getAsString(Programs.COLUMN_CANONICAL_GENRE)));
        assertArrayEquals(new String[]{Programs.Genres.NEWS}, Programs.Genres.decode(program("GO News", "News").getAsString(Programs.COLUMN_CANONICAL_GENRE)));
        assertEquals("Weather is no canonical genre", 0, Programs.Genres.decode(program("GO News", "Weather").getAsString(Programs.COLUMN_CANONICAL_GENRE)).length);
    }

    @Test
    public void scheduleFailureWritesNoNewProgramsAndTheSyncGoesOn() throws Exception {
        startAndLogIn();
        long start = System.currentTimeMillis();
        Files.write(data.toPath(), "{".getBytes(UTF_8));
        driver.runJob(ChannelSyncService.class.getName());

        assertEquals(4, tv.channels.size());
        // only what the guide had loaded before is written: the failed fetches add nothing of the day ahead
        assertTrue(tv.programs.stream().allMatch(p -> p.getAsLong(Programs.COLUMN_END_TIME_UTC_MILLIS) < start + 24 * 3600000L));
    }

    @Test
    public void syncScheduledEarlierOpensTheAppWhileLoggedOutAndGoesOnAfterTheLogin() throws Exception {
        tv = Robolectric.setupContentProvider(TestTvProvider.class, TvContract.AUTHORITY);
        driver = new AppDriver();
        ComponentName service = new ComponentName(driver.app, ChannelSyncService.class);
        EpgSyncJobService.setUpPeriodicSync(driver.app, TvContract.buildInputId(service), service);
        JobService job = driver.startJob(ChannelSyncService.class.getName());
        for (int i = 0; i < 50 && driver.top() == null; i++) {
            Thread.sleep(100);
            driver.settle();
        }
        assertTrue(driver.top() instanceof SingleActivity);

        driver.press("DPAD_RIGHT").press("DPAD_CENTER");
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertEquals(5, tv.channels.size());
    }
}
