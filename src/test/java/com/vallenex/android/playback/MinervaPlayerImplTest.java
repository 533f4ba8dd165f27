/*
 * Drives MinervaPlayerImpl through open, pause, resume, seek, stop, bookmarks, play-time logging,
 * track choice, seek thumbnails and fast forward or rewind. It runs against a local Backend with
 * account 1001 logged in. Each test builds the player on a bare activity, then swaps in a
 * LicensedPlayer whose events are posted to the main looper, so nothing reaches the player until
 * the looper runs. settle and idleFor advance the looper and wait for Pipeline work to drain. fake
 * builds interface proxies from a map of answers, and the callback added in newPlayer records info
 * codes and completions for the assertions.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.media.PlayerAdapter;

import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPThumbnail;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MinervaPlayerImpl behind the licence, on a licensed player double (the stand-in's licence failure is PlaybackActivityTest's). */
@RunWith(RobolectricTestRunner.class)
public class MinervaPlayerImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    private Activity activity;
    private SurfaceView surface;
    private MinervaPlayerImpl player;
    /**
     * Holds the info codes from every onInfo call, in arrival order; tests clear it when only
     * later codes matter.
     */
    private final List<Integer> infos = new ArrayList<>();
    private int completions;
    /**
     * A mutable backing map, filled in setUp; content is built from it before then, which works
     * because the proxy reads the map on each call.
     */
    private final Map<String, Object> asset = new HashMap<>();
    private final Playable content = fake(Playable.class, asset);

    /** A licensed SDK's player with a 10-minute stream: the events it sends, on the main looper. */
    static class LicensedPlayer extends VOCommonPlayerImpl {
        /**
         * Receives every event that send posts; while it is null, posted events are dropped.
         */
        VOCommonPlayerListener listener;
        /**
         * Null until open, OPENED after open and PLAYING after start; start uses it to send render
         * start only on the first start after each open.
         */
        VOOSMPType.VO_OSMP_STATE state;
        long position;
        float speed = 1;
        boolean muted;
        /**
         * Track language codes by index; a test replaces audio before opening to change what the
         * language choice sees.
         */
        String[] audio = {"en", "mt"};
        String[] subtitles = {"en", "mt"};
        int audioIndex;
        /**
         * Stays -1 until selectSubtitle runs, so a test can tell that no subtitle was chosen.
         */
        int subtitleIndex = -1;
        /**
         * Gets one entry per requestThumbnails call, written as start-end/interval.
         */
        final List<String> thumbnailRequests = new ArrayList<>();
        /**
         * Records the order of stop and close calls, which the uninit test checks.
         */
        final List<String> calls = new ArrayList<>();

        void send(VO_OSMP_CB_EVENT_ID id, int param1, Object obj) {
            // Posting instead of calling means each event arrives only when the main looper runs,
            // after the SDK call that caused it has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onVOEvent(id, param1, 0, obj);
                }
            });
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
            this.listener = listener;
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
            state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_OPENED;
            send(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, 0, null);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE start() {
            if (state == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0, null);
            }
            state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE stop() {
            calls.add("stop");
            return super.stop();
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE close() {
            calls.add("close");
            return super.close();
        }

        @Override
        public VOOSMPType.VO_OSMP_STATE getPlayerState() {
            return state;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE setPosition(long position) {
            this.position = position;
            // The new position is readable at once through getPosition; the seek-complete event
            // follows on the looper.
            send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE, 0, null);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public long getMaxPosition() {
            // 600000 ms is the ten-minute stream; fast forward ends here and the thumbnail ranges
            // cover up to it.
            return 600000;
        }

        @Override
        public long getDuration() {
            return 600000;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE setAudioPlaybackSpeed(float speed) {
            // Records the rate so fast-forward tests can read licensed.speed; the base class still
            // gets the call.
            this.speed = speed;
            return super.setAudioPlaybackSpeed(speed);
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE mute() {
            muted = true;
            return super.mute();
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE unmute() {
            muted = false;
            return super.unmute();
        }

        @Override
        public int getAudioCount() {
            return audio.length;
        }

        @Override
        public int getSubtitleCount() {
            return subtitles.length;
        }

        @Override
        public VOCommonPlayerAssetSelection.VOOSMPAssetProperty getAudioProperty(int index) {
            // Each property answers a count of 2 and this language code for every getValue call,
            // whatever index is asked for.
            return language(audio[index]);
        }

        @Override
        public VOCommonPlayerAssetSelection.VOOSMPAssetProperty getSubtitleProperty(int index) {
            return language(subtitles[index]);
        }

        private static VOCommonPlayerAssetSelection.VOOSMPAssetProperty language(String code) {
            return fake(VOCommonPlayerAssetSelection.VOOSMPAssetProperty.class, Map.of("getPropertyCount", 2, "getValue", code));
        }

        @Override
        public VOCommonPlayerAssetSelection getPlayingAsset() {
            // Returns a fresh proxy on each call, so it reflects the indices selected most
            // recently.
            return fake(VOCommonPlayerAssetSelection.class, Map.of("getAudioIndex", audioIndex, "getSubtitleIndex", subtitleIndex));
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index) {
            audioIndex = index;
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE selectSubtitle(int index) {
            subtitleIndex = index;
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public boolean isThumbnailAvailable() {
            return true;
        }

        /** One thumbnail per interval of the range, then the request's end. */
        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE requestThumbnails(long start, long end, VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE preference, long interval) {
            // For example, 150000-300000 at interval 10000 sends 15 thumbnails for times 150000 to
            // 290000, with one-byte images 15 to 29. A finish event follows, whose param1 is the
            // number of requests so far.
            thumbnailRequests.add(start + "-" + end + "/" + interval);
            for (long t = start; t < end; t += interval) {
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE, 0,
                        fake(VOOSMPThumbnail.class, Map.of("getTime", t, "getImage", new byte[]{(byte) (t / interval)})));
            }
            send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH, thumbnailRequests.size(), null);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    }

    /** An interface double answering each getter from the map; setters store into it. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            // Identity equality and hash keep proxies usable in comparisons and as map keys
            // without a map answer for them.
            if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.startsWith("set")) {
                answers.put("get" + name.substring(3), args[0]);
                return null;
            }
            Object answer = answers.get(name);
            // Answers by method name alone, ignoring arguments; a missing answer gives null for
            // object returns, false for boolean and 0 for other primitives.
            return answer != null || !method.getReturnType().isPrimitive() ? answer : method.getReturnType() == boolean.class ? false : 0;
        });
    }

    @Before
    public void setUp() throws Exception {
        File data = folder.newFile("data.json");
        // Each test starts its backend from its own copy of the stub data file.
        Files.copy(Paths.get("stubs/backend/data.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        backend = Backend.start(Backend.DEFAULT_PORT, data);
        ItvFusionApp app = ItvFusionApp.getInstance();
        // Logs in account 1001 and blocks until the login promise resolves, so the session exists
        // before any player is made.
        SyncAdapter.valueForPromise(ItvSession.getInstance().login(new ItvSession.LoginData(app.getString(R.string.server_url), "1001",
                null, "test", SessionDataManager.UsernameType.ACCOUNT_ID, false, false, true), null));

        // A plain activity whose only views carry the video-surface and seek-thumbnail ids.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        surface = new SurfaceView(activity);
        surface.setId(R.id.video_surface);
        ImageView thumbnail = new ImageView(activity);
        thumbnail.setId(R.id.seek_thumbnail_view);
        root.addView(surface);
        root.addView(thumbnail);
        activity.setContentView(root);

        // The HashMap copy keeps this resource's answers mutable for setters; content returns this
        // resource as its default playable resource.
        PlayableResource stream = fake(PlayableResource.class, new HashMap<>(Map.of("getPlaybackUrl", "http://127.0.0.1:18480/vod/film.m3u8",
                "getPlayableProtocol", PlayableResource.Protocol.HLS)));
        asset.putAll(Map.of("getType", ItvObjectType.ASSET, "getContentId", "film", "getTitle", "Film", "getDefaultPlayableResource", stream));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void settle() throws InterruptedException {
        // Ends only after three checks in a row, 10 ms apart, find both Pipeline and the main
        // looper idle. Any busy check resets the count, since pipeline work can post new
        // main-looper tasks after the looper has gone quiet. There is no time limit.
        for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = Pipeline.isIdle() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    private void idleFor(long millis) throws InterruptedException {
        // Moves the main looper's clock forward by millis, running every task due in that span,
        // then waits for the follow-on work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private MinervaPlayerImpl newPlayer() {
        player = new MinervaPlayerImpl(activity);
        player.onAttach(activity);
        // onError is ignored; tests assert through info codes, completions and the player's state.
        player.addPlayerListener(new MinervaPlayerCallback() {
            @Override
            public void onError(int what, int extra) {
            }

            @Override
            public void onInfo(int what, int arg1, int arg2) {
                infos.add(what);
            }

            @Override
            public void onPlayComplete() {
                completions++;
            }
        });
        return player;
    }

    /** Sets the film up from offset and opens it; a licensed player takes over from the stand-in the player set up. */
    private void open(long offset, LicensedPlayer licensed) throws InterruptedException {
        // The player is set up for content first, and only then is mMediaPlayer replaced. From
        // then on the player's SDK calls go to licensed, and licensed's events reach the player as
        // its listener.
        player.setVideo(content, content.getDefaultPlayableResource(), PlayMode.VOD, offset, true, false);
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));
        player.mMediaPlayer = licensed;
        licensed.setOnEventListener(player);
        // One simulated second lets queued events and pipeline work run before the test checks
        // state.
        idleFor(1000);
    }

    private Integer bookmark() {
        return backend.getBookmark("1001", "film");
    }

    @Test
    public void openFinishedPlaysFromTheOffsetThenPausesResumesAndSeeks() throws Exception {
        LicensedPlayer licensed = new LicensedPlayer();
        newPlayer();
        open(30000, licensed);
        assertTrue(infos.containsAll(List.of(8, 3)));
        assertTrue(player.isPlaying());
        // licensed starts at position 0 and changes only through setPosition, so reading 30000
        // shows the player moved to the offset.
        assertEquals(30000, player.getCurrentPosition());

        player.pause();
        settle();
        assertTrue(player.isPaused());
        assertTrue(infos.contains(5));
        player.resume();
        assertTrue(player.isPlaying());
        assertTrue(infos.contains(6));

        // Cleared so that the seek's info code is checked on its own.
        infos.clear();
        player.seekTo(95000);
        settle();
        assertEquals(95000, licensed.position);
        assertTrue(infos.contains(10));
    }

    @Test
    public void bookmarkIsSavedOnStopAndResetOnPlayComplete() throws Exception {
        LicensedPlayer licensed = new LicensedPlayer();
        newPlayer();
        open(0, licensed);
        // Stopping right after the seek stores 95000 ms as a bookmark of 95, so bookmarks are in
        // whole seconds.
        player.seekTo(95000);
        player.stopPlayback(false);
        settle();
        assertEquals(Integer.valueOf(95), bookmark());
        assertFalse(player.isActive());

        // Reuses licensed: open resets its state to OPENED, so start sends render start again, and
        // position still holds 95000.
        open(95000, licensed);
        assertEquals(95000, player.getCurrentPosition());
        // Play complete is posted like any SDK event, so settle must run before the bookmark is
        // read.
        licensed.send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0, null);
        settle();
        assertEquals(Integer.valueOf(0), bookmark());
        assertEquals(1, completions);
    }

    @Test
    public void uninitPlayerStopsAndClosesTheOpenStream() throws Exception {
        LicensedPlayer licensed = new LicensedPlayer();
        newPlayer();
        open(0, licensed);
        player.uninitPlayer();
        // Expects exactly stop then close, each once; a missing or reversed call would change the
        // list.
        assertEquals(List.of("stop", "close"), licensed.calls);
        assertFalse(player.isActive());
    }

    @Test
    public void playTimeIsCountedOnceWhilePlayingAndNotAfterPauseOrStop() throws Exception {
        LicensedPlayer licensed = new LicensedPlayer();
        newPlayer();
        open(0, licensed);
        // Stops the first item and opens a second; clearing the log after that leaves only ticks
        // from the second.
        player.stopPlayback(false);
        open(0, licensed);
        ShadowLog.clear();
        idleFor(5000);
        // Five simulated seconds of playing give one tick; ten paused seconds add none, five more
        // playing seconds add one, and ten seconds after stop add none.
        assertEquals("one tick of the second item only", 1, playTimeTicks());
        player.pause();
        idleFor(10000);
        assertEquals(1, playTimeTicks());
        player.resume();
        idleFor(5000);
        assertEquals(2, playTimeTicks());
        player.stopPlayback(false);
        idleFor(10000);
        assertEquals(2, playTimeTicks());
    }

    private long playTimeTicks() {
        return ShadowLog.getLogsForTag("TrackingDataManager").stream().filter(log -> log.msg.endsWith(" s played")).count();
    }

    @Test
    public void audioAndSubtitlesFollowTheAccountsPreferredLanguages() throws Exception {
        // Turns the show-text setting on before any player is created.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(MinervaPlayer.IS_SHOW_TEXT_ENABLED, true).commit();
        // The account prefers Maltese, then English audio; English, then Maltese subtitles.
        LicensedPlayer first = new LicensedPlayer();
        newPlayer();
        open(0, first);
        // With audio en, mt, the first preference, mt, is at index 1.
        assertEquals("first audio preference", 1, first.audioIndex);
        assertEquals("with it no subtitle by language, only CC tracks", -1, first.subtitleIndex);

        LicensedPlayer second = new LicensedPlayer();
        // Without Maltese audio, the second preference en is chosen at index 0. Subtitles en, mt
        // then give mt at index 1 instead of en, the audio's language, and the player reports that
        // choice as track 2.
        second.audio = new String[]{"en", "it"};
        newPlayer();
        open(0, second);
        assertEquals("second audio preference", 0, second.audioIndex);
        assertEquals("subtitles skip the audio's language", 1, second.subtitleIndex);
        assertEquals(2, player.getSelectedSubtitleTrack());
    }

    @Test
    public void seekThumbnailsAreRequestedInRangesFromThePosition() throws Exception {
        // Turns the seek-thumbnail setting on before the player is made.
        PreferenceSetting.SEEK_FFW_REWIND_SHOW_THUMBS.setValue(activity, "true");
        List<Integer> received = new ArrayList<>();
        LicensedPlayer licensed = new LicensedPlayer();
        // received gets each thumbnail's index as it is delivered.
        newPlayer().setThumbnailListener((index, image) -> received.add(index));
        open(200000, licensed);

        // The 600000 ms stream is split into ranges of 150000, and position 200000 falls in
        // 150000-300000, which comes first. Four ranges of 15 thumbnails give 60, and index 59 is
        // the image for 590000 ms, byte 590000 / 10000 = 59.
        assertEquals("ranges after the position first, one at a time",
                List.of("150000-300000/10000", "300000-450000/10000", "0-150000/10000", "450000-600000/10000"), licensed.thumbnailRequests);
        assertEquals(60, received.size());
        assertArrayEquals(new byte[]{59}, player.getThumbnailsData()[59]);
    }

    @Test
    public void fastForwardPlaysFasterBelowTenTimesSkipsAboveAndStopsAtTheEnds() throws Exception {
        LicensedPlayer licensed = new LicensedPlayer();
        newPlayer();
        open(0, licensed);
        List<String> states = new ArrayList<>();
        CustomPlayerAdapter adapter = new CustomPlayerAdapter(activity, player, new CustomPlayerAdapter.CustomPlayerAdapterCallback() {
            @Override
            public void onFastForwardRewindTick() {
            }

            @Override
            public void onFastForwardRewindStateChanged(String directionLabel, boolean enabled) {
                states.add(directionLabel + (enabled ? "" : " off"));
            }
        });
        adapter.setCallback(new PlayerAdapter.Callback());

        // One press plays at twice the speed, muted, without pausing.
        adapter.fastForward();
        idleFor(1000);
        assertEquals(2f, licensed.speed, 0);
        assertTrue(licensed.muted);
        assertTrue(player.isPlaying());

        // Four presses in all reach the 16x label, where the player pauses and the position is
        // moved instead: 3000 simulated ms give 16 × 3000 = 48000.
        adapter.fastForward();
        adapter.fastForward();
        adapter.fastForward();
        assertFalse("16x skips on a paused player", player.isPlaying());
        idleFor(3000);
        assertEquals(48000, licensed.position);
        // From 48000, the end takes (600000 − 48000) / 16 = 34500 ms, within the 40000 allowed; at
        // the end, speed and sound are restored and playback resumes.
        idleFor(40000);
        assertEquals(600000, player.getCurrentPosition());
        assertEquals("\u25B6\u25B6 16x off", states.get(states.size() - 1));
        assertEquals(1f, licensed.speed, 0);
        assertFalse(licensed.muted);
        assertTrue(player.isPlaying());

        // Five presses reach the 32x label; reaching the start takes 600000 / 32 = 18750 ms,
        // within the 25000 allowed.
        for (int i = 0; i < 5; i++) {
            adapter.rewind();
        }
        idleFor(25000);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("\u25C0\u25C0 32x off", states.get(states.size() - 1));
        assertTrue(player.isPlaying());

        // At position 0 a further rewind shows the interaction-disabled toast and sends no new
        // state.
        adapter.rewind();
        assertEquals("no rewind past the start", activity.getString(R.string.playback_msg_interaction_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals("\u25C0\u25C0 32x off", states.get(states.size() - 1));
    }
}
