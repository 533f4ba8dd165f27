/*
 * Checks what PlayerFeatures reports to the analytics client: device metadata, and a
 * once-per-process startup time, when playback opens through the app's UI. It also checks the
 * content metadata and channel-change time on tuning, the translation of the player's analytics
 * export packets, and the detaching on shutdown. The player is a dynamic proxy of VOCommonPlayer
 * that records the export listener and queues packets; content items are proxies answering from a
 * map. The client's calls are read back from the log, and reading clears it, so every sent()
 * returns only the calls since the previous one.
 */
package com.vallenex.android.itvfusion.devices;

import android.os.Build;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerFeaturesTest {
    /** The player as a licensed SDK runs it: keeps its export listener and hands out the packets it has ready. */
    private static class LicensedPlayer {
        VOOSMPAnalyticsExportListener listener;
        boolean exportEnabled;
        final Deque<String> packets = new ArrayDeque<>();
        /**
         * Setter calls fall through to the no-error return code; getAnalyticsExportPacket polls
         * the queue, giving null once it is empty; any other method returns null.
         */
        final VOCommonPlayer player = (VOCommonPlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VOCommonPlayer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "enableAnalyticsExport": exportEnabled = (Boolean) args[0]; break;
                        case "setAnalyticsExportListener": listener = (VOOSMPAnalyticsExportListener) args[0]; break;
                        case "getAnalyticsExportPacket": return packets.poll();
                        case "getVersion": return "sdk-3.1";
                        case "getDRMUniqueIdentifier": return "drm-7";
                        default: return null;
                    }
                    return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
                });

        /**
         * Queues the packet, then notifies the listener PlayerFeatures registered, which can pull
         * the packet through getAnalyticsExportPacket; a listener must be set.
         */
        void export(String packet) {
            packets.add(packet);
            listener.onVOAnalyticsEvent();
        }
    }

    /** What reached the analytics client stand-in (it logs each call). */
    private static List<String> sent() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EMPClient")) {
            calls.add(item.msg);
        }
        // Clearing makes each call return only what was sent since the previous one.
        ShadowLog.clear();
        return calls;
    }

    @SuppressWarnings("unchecked")
    private static <T> T item(Class<T> type, Map<String, Object> values, Class<?>... more) {
        // The proxy implements the type plus the extra interfaces, such as TvProgram with Genre so
        // the genre is read; each method answers the map entry of its name, so a method not in the
        // map returns null.
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, method, args) -> values.get(method.getName()));
    }

    private static PlayerFeatures features(LicensedPlayer player) throws Exception {
        ManagerHolder holder = new ManagerHolder(new ItvEdgeManager("http://127.0.0.1:18480/",
                new ItvEdgeManager.DeviceData("uuid-1", "2.8.4")), new SessionDataManager(new JSONObject()), null);
        PlayerFeatures features = new PlayerFeatures(player.player, holder);
        // Discards the calls made during construction, so each test sees only its own.
        sent();
        return features;
    }

    @Test
    public void openingPlaybackSendsTheDeviceMetadataAndOncePerProcessTheStartupTime() throws Exception {
        // The flag is static, so it is reset by reflection to act as a fresh process that has not
        // reported its startup time.
        Field reported = PlayerFeatures.class.getDeclaredField("IS_STARTUP_TIME_REPORTED");
        reported.setAccessible(true);
        reported.set(null, false);
        AppDriver driver = new AppDriver();
        try {
            // Opens playback through the UI. The channel cell label is the number, two spaces and
            // the title, as the guide draws it, and the calls made on the way are discarded.
            driver.launch().press("DPAD_RIGHT").press("DPAD_CENTER").waitFor(1000).pressUntilFocused("DPAD_LEFT", "1  GO One");
            sent();

            driver.press("DPAD_CENTER");
            List<String> calls = sent();
            // The first call carries the aggregation server host and the operator id.
            assertTrue(calls.get(0), calls.get(0).contains("agg_server_ip=127.0.0.1") && calls.get(0).contains("operator_id=gomalta_gotv"));
            List<String> device = List.of("setDeviceMetadata(DEVICE_TYPE, tv)", "setDeviceMetadata(FIRMWARE_VERSION, " + Build.VERSION.RELEASE + ")",
                    "setDeviceMetadata(STB_MODEL, " + Build.MODEL + ")", "setDeviceMetadata(STB_IP, 127.0.0.1)",
                    "setDeviceMetadata(USER_ACCOUNT_ID, C-1001)", "setDeviceMetadata(MIDDLEWARE_VERSION, stand-in)");
            assertTrue(calls.toString(), calls.containsAll(device));
            // The startup time sent equals the session's measured duration.
            assertTrue(calls.contains("setMeasurement(APPLICATION_STARTUP_TIME, " + ItvSession.getInstance().getStartupDurationMillis() + ")"));

            // Leaving and reopening playback sends the device metadata again, but not the startup
            // time.
            driver.press("BACK").press("DPAD_CENTER");
            calls = sent();
            assertTrue(calls.containsAll(device));
            assertFalse("the startup time once per process", calls.toString().contains("APPLICATION_STARTUP_TIME"));
        } finally {
            driver.stop();
        }
    }

    @Test
    public void tuningSendsTheContentMetadataAndTheChannelChangeTime() throws Exception {
        PlayerFeatures features = features(new LicensedPlayer());
        TvChannel channel = item(TvChannel.class, Map.of("getTitle", "Channel One"));
        // With the Genre interface, the genre goes to GENERIC_DESCRIPTION and the channel title to
        // CONTENT_SERVICE_TITLE; a program's content type is channel.
        features.setStreamingAssetTuned(item(TvProgram.class, Map.of("getTitle", "Evening News", "getChannel", channel,
                "getGenre", "News", "getDescription", "Headlines"), Genre.class), 1234);
        // The calls are expected in exactly this order.
        assertEquals(List.of("setSessionMetadata(CONTENT_TITLE, Evening News)", "setSessionMetadata(CONTENT_SERVICE_TITLE, Channel One)",
                "setSessionMetadata(GENERIC_DESCRIPTION, News)", "setSessionMetadata(CONTENT_TYPE, channel)",
                "setSessionMetadata(CONTENT_DESCRIPTION, Headlines)", "setSessionMetadata(CHANNEL_CHANGE_TIME, 1234)"), sent());

        // A recording is also a program; no genre, channel or description leaves those keys unset.
        features.setStreamingAssetTuned(item(TvRecording.class, Map.of("getTitle", "Match", "getDescription", "")), 80);
        assertEquals(List.of("setSessionMetadata(CONTENT_TITLE, Match)", "setSessionMetadata(CONTENT_TYPE, npvr)",
                "setSessionMetadata(CHANNEL_CHANGE_TIME, 80)"), sent());
    }

    @Test
    public void exportPacketsReachTheClientAndMalformedElementsAreSkipped() throws Exception {
        LicensedPlayer player = new LicensedPlayer();
        PlayerFeatures features = features(player);
        // Construction turned the player's analytics export on.
        assertTrue(player.exportEnabled);
        features.setStreamingAsset(item(CommonInfo.class, Map.of("getTitle", "Evening News")));

        // The int, dbl and str measurements pass; the bare 5, the unknown NO_SUCH key and the bool
        // without a value are dropped. "playing" and "STOPPED" each give availability plus an
        // upper-case view state, and "dancing" gives nothing. DS_PLAYLIST_TYPE takes LIVE but not
        // RADIO, and one CONTENT_TITLE passes. The d element with a uri and LIVE opens an ABR
        // session titled with the streaming asset, the later d elements give a single
        // idleSession(), and x gives nothing.
        player.export("[{\"cat\":\"m\",\"t\":\"APPLICATION_STARTUP_TIME\",\"vt\":\"int\",\"v\":1500}, 5,"
                + "{\"cat\":\"m\",\"t\":\"APPLICATION_STARTUP_TIME\",\"vt\":\"dbl\",\"v\":1.5}, {\"cat\":\"m\",\"t\":\"NO_SUCH\",\"vt\":\"int\",\"v\":1},"
                + "{\"cat\":\"m\",\"t\":\"APPLICATION_STARTUP_TIME\",\"vt\":\"str\",\"v\":\"fast\"}, {\"cat\":\"m\",\"t\":\"APPLICATION_STARTUP_TIME\",\"vt\":\"bool\"},"
                + "{\"cat\":\"p\",\"v\":\"playing\"}, {\"cat\":\"p\",\"v\":\"dancing\"}, {\"cat\":\"p\",\"v\":\"STOPPED\"},"
                + "{\"cat\":\"s\",\"t\":\"DS_PLAYLIST_TYPE\",\"vt\":\"str\",\"v\":\"LIVE\"}, {\"cat\":\"s\",\"t\":\"DS_PLAYLIST_TYPE\",\"vt\":\"str\",\"v\":\"RADIO\"},"
                + "{\"cat\":\"s\",\"t\":\"CONTENT_TITLE\",\"vt\":\"int\",\"v\":7}, {\"cat\":\"s\",\"t\":\"CONTENT_TITLE\",\"vt\":\"dbl\",\"v\":7},"
                + "{\"cat\":\"d\",\"v\":{\"uri\":\"http://127.0.0.1/live.m3u8\",\"protocol\":\"HLS\",\"playlist_type\":\"LIVE\"}},"
                + "{\"cat\":\"d\",\"v\":{\"uri\":\"http://127.0.0.1/a.mpd\",\"playlist_type\":\"RADIO\"}}, {\"cat\":\"d\",\"v\":{\"playlist_type\":\"VOD\"}},"
                + "{\"cat\":\"d\"}, {\"cat\":\"x\"}]");
        // A packet that is not JSON adds no calls.
        player.export("not a packet");
        assertEquals(List.of("setMeasurement(APPLICATION_STARTUP_TIME, 1500)", "setMeasurement(APPLICATION_STARTUP_TIME, 1.5)",
                "setMeasurement(APPLICATION_STARTUP_TIME, fast)", "setAvailable(true)", "viewStateChanged(PLAYING)",
                "setAvailable(false)", "viewStateChanged(STOPPED)", "setSessionMetadata(DS_PLAYLIST_TYPE, LIVE)",
                "setSessionMetadata(CONTENT_TITLE, 7)", "simpleAbrSession(http://127.0.0.1/live.m3u8, LIVE, Evening News)",
                "idleSession()"), sent());
    }

    @Test
    public void shutdownDetachesTheExportAndShutsTheClientDown() throws Exception {
        LicensedPlayer player = new LicensedPlayer();
        PlayerFeatures features = features(player);
        VOOSMPAnalyticsExportListener listener = player.listener;

        features.shutdown();
        // Shutdown sends exactly one call, and the player is left with no listener and with export
        // off.
        assertEquals(List.of("shutdown(NORMAL_SHUTDOWN)"), sent());
        assertNull(player.listener);
        assertFalse(player.exportEnabled);

        player.packets.add("[{\"cat\":\"d\"}]");
        // The listener captured before shutdown is still called, as a player might do, but its
        // packet is not forwarded.
        listener.onVOAnalyticsEvent();
        assertTrue("a late packet reaches no client", sent().isEmpty());
    }
}
