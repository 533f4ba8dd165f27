package com.vallenex.android.backoffice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvJsonObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

/**
 * The client of the operator's backend (the "edge"): JSON over HTTP under one base URL, with the
 * id of the session it opened sent along. Error answers become EdgeCommError.
 */
public class ItvEdgeManager {
    private static final String TAG = "ItvEdgeManager";
    private static final int TIMEOUT_MILLIS = 15000;

    /** What this client tells the backend about the device: its id and the app's version. */
    public static class DeviceData {
        private final String uuid;
        private final String version;

        public DeviceData(String uuid, String version) {
            this.uuid = uuid;
            this.version = version;
        }

        public String getUuid() {
            return uuid;
        }

        public String getVersion() {
            return version;
        }
    }

    /** A content item as the backend describes it for playback now. */
    public static class PlaybackDetails extends ItvJsonObject {
        public PlaybackDetails(JSONObject json) {
            super(json);
        }

        @Override
        public ItvObjectType getType() {
            return ItvObjectType.valueOf(json.optString("type"));
        }

        @Override
        public String getContentId() {
            return json.optString("contentId");
        }

        @Override
        public String getUri() {
            return json.optString("uri");
        }

        @Override
        public boolean isTechnicallyPlayable() {
            return !json.optString("playbackUrl").isEmpty();
        }

        @Override
        public String toString() {
            return "PlaybackDetails" + json;
        }
    }

    private final String baseUrl;
    private final DeviceData deviceData;
    private volatile JSONObject sessionResult;

    public ItvEdgeManager(String baseUrl, DeviceData deviceData) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.deviceData = deviceData;
    }

    /** The base URL of a server, e.g. ("127.0.0.1", 18480, false) gives http://127.0.0.1:18480/. */
    public static String makeAddress(String address, int port, boolean https) {
        return (https ? "https://" : "http://") + address + (port > 0 ? ":" + port : "") + "/";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

    /** The backend's answer to the session request; null until a session is open. */
    public JSONObject getSessionResult() {
        return sessionResult;
    }

    /** Opens a session for the login data's account (the primary one for an empty id). Blocking. */
    public JSONObject openSession(ItvSession.LoginData loginData, Collection<String> features) throws EdgeCommError {
        try {
            JSONObject body = new JSONObject().put("accountId", loginData.accountId).put("usernameType", loginData.type.name())
                    .put("deviceId", deviceData.uuid).put("deviceName", loginData.device).put("version", deviceData.version)
                    .put("features", new JSONArray(features));
            sessionResult = request("POST", "session", body);
            CAS_SERVER = sessionResult.has("casServer") ? sessionResult.optString("casServer") : null;
            return sessionResult;
        } catch (JSONException e) {
            throw new EdgeCommError("BAD_DATA", e.getMessage(), e);
        }
    }

    /** The customer's accounts, the primary one first. Blocking. */
    public List<UserAccountObject> requestAccounts() throws EdgeCommError {
        try {
            return UserAccountObject.parseFromJSONArray(request("GET", "accounts", null).getJSONArray("accounts"), true);
        } catch (JSONException e) {
            throw new EdgeCommError("BAD_DATA", e.getMessage(), e);
        }
    }

    /** Creates the account on the backend; masterPin is the primary account's PIN. */
    public Promise<UserAccountFullInfo> addAccountPromise(UserAccountObject account, String masterPin) {
        return ItvSession.getInstance().makePromise("addAccount", () ->
                Promise.forValue(new UserAccountFullInfo(request("POST", "accounts", account.toJSON().put("masterPin", masterPin)))));
    }

    /** Removes the account on the backend; pin is the primary account's PIN. Gives the removed account's id. */
    public Promise<String> removeAccountPromise(String accountId, String customerId, String pin) {
        return ItvSession.getInstance().makePromise("removeAccount", () ->
                Promise.forValue(request("DELETE", "accounts/" + encode(accountId) + "?customerId=" + encode(customerId)
                        + "&pin=" + encode(pin), null).getString("accountId")));
    }

    /** Asks the backend how the content plays now (its stream, its restriction). */
    public Promise<CommonInfo> createPlaybackDetailsPromise(CommonInfo content) {
        return ItvSession.getInstance().makePromise("playbackDetails", () -> Promise.forValue(new PlaybackDetails(
                request("GET", "playback/" + encode(content.getContentId()) + "?type=" + content.getType(), null))));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    private JSONObject request(String method, String path, JSONObject body) throws EdgeCommError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            JSONObject session = sessionResult;
            if (session != null) {
                connection.setRequestProperty("X-Session-Id", session.optString("sessionId"));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) {
                JSONObject error = json.optJSONObject("error");
                ItvLog.d(TAG, method + " " + path + " answered " + status + " " + error);
                throw new EdgeCommError(error != null ? error.optString("code") : "HTTP_" + status,
                        error != null ? error.optString("message") : "HTTP " + status, null);
            }
            return json;
        } catch (IOException | JSONException e) {
            throw new EdgeCommError("COMMUNICATION", method + " " + path + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The conditional-access server that verifies encrypted streams, as the last session named it; null for none. */
    public static volatile String CAS_SERVER;

    /** Saves the item's bookmark (its position in seconds) for the account. Blocking. */
    public void setBookmark(Playable playable) throws EdgeCommError {
        try {
            request("POST", "bookmarks", new JSONObject().put("contentId", playable.getContentId())
                    .put("type", playable.getType().name()).put("position", playable.getPosition()));
        } catch (JSONException e) {
            throw new EdgeCommError("BAD_DATA", e.getMessage(), e);
        }
    }

    // ---- TV guide, parental settings and recordings ----

    /** The active nav panel and its menu: {navPanel: {id, name}, menu: [{id, title, type}]}. Blocking. */
    public JSONObject getConfigurableNavigation() throws EdgeCommError {
        return request("GET", "navigation", null);
    }

    /** The channel lists, [{id, name}]. Blocking. */
    public JSONArray getChannelLists() throws EdgeCommError, JSONException {
        return request("GET", "channellists", null).getJSONArray("channelLists");
    }

    /** The channels of a channel list, with their logo and stream as absolute URLs. Blocking. */
    public JSONArray getChannels(String channelListId) throws EdgeCommError, JSONException {
        JSONArray channels = request("GET", "channellists/" + encode(channelListId), null).getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            channel.put("logo", resolveUrl(channel.optString("logo"))).put("stream", resolveUrl(channel.optString("stream")));
        }
        return channels;
    }

    /** The channel's programs that overlap [from, to) (UTC milliseconds), with their catch-up stream as an absolute URL. Blocking. */
    public JSONArray getSchedule(int channelId, long from, long to) throws EdgeCommError, JSONException {
        JSONArray programs = request("GET", "schedule?channels=" + channelId + "&from=" + from + "&to=" + to, null)
                .getJSONObject("schedule").getJSONArray(String.valueOf(channelId));
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            program.put("catchupStream", resolveUrl(program.optString("catchupStream")));
        }
        return programs;
    }

    /** The account's parental settings: {pin, maxRating}. Blocking. */
    public JSONObject getParentalSettings() throws EdgeCommError {
        return request("GET", "parental", null);
    }

    /** The recordings, [{id, program, channel}]. Blocking. */
    public JSONArray getRecordings() throws EdgeCommError, JSONException {
        return request("GET", "recordings", null).getJSONArray("recordings");
    }

    /** Records the program; deleteOldest makes room past the quota. Blocking. */
    public JSONObject record(String programId, boolean deleteOldest) throws EdgeCommError, JSONException {
        return request("POST", "recordings", new JSONObject().put("programId", programId).put("deleteOldest", deleteOldest));
    }

    public void stopRecording(String recordingId) throws EdgeCommError {
        request("DELETE", "recordings/" + encode(recordingId), null);
    }

    /** An image such as a channel logo, null when it can't be had. Blocking. */
    public Bitmap getImage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            ItvLog.d(TAG, "getImage " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A path of this backend as an absolute URL; absolute URLs and "" stay as they are. */
    public String resolveUrl(String path) {
        try {
            return path.isEmpty() ? path : new URL(new URL(baseUrl), path).toString();
        } catch (IOException e) {
            return path;
        }
    }

    /** The fingerprint of the account's services, which changes when they do. Blocking. */
    public String getServicesFingerprint() throws EdgeCommError {
        return request("GET", "configuration", null).optString("servicesFingerprint");
    }

    // ---- on demand ----

    /** The stripes of a menu entry's on-demand page, [{id, title, maxItems, style}]. Blocking. */
    public JSONArray getStripes(long menuId) throws EdgeCommError, JSONException {
        return request("GET", "vod/stripes?menu=" + menuId, null).getJSONArray("stripes");
    }

    /** A page of one of the backend's lists: {items, total}. Blocking. */
    JSONObject getPage(String path, int offset, int limit) throws EdgeCommError {
        return request("GET", path + "?offset=" + offset + "&limit=" + limit, null);
    }

    /** A series ({kind: "series"}) or an episode of the backend's answers, the stream as an absolute URL. */
    CommonInfo parseVodItem(JSONObject json) throws JSONException {
        if ("series".equals(json.optString("kind"))) {
            return new ItvVodSeriesObject(json, this);
        }
        return new ItvVodAssetObject(json.put("stream", resolveUrl(json.optString("stream"))));
    }

    /**
     * The details to present for a series or an episode: the episode (for a series the one to go on
     * with) with its series and season. The backend answers {series, episode} to the item's uri.
     */
    public Promise<VideoDetails> createPresentDetailsPromise(CommonInfo item) {
        return ItvSession.getInstance().makePromise("presentDetails", () -> {
            JSONObject details = request("GET", item.getUri(), null);
            ItvVodSeriesObject series = new ItvVodSeriesObject(details.getJSONObject("series"), this);
            ItvVodAssetObject episode = (ItvVodAssetObject) parseVodItem(details.getJSONObject("episode"));
            episode.setSeries(series);
            for (ItvVodSeasonObject season : series.getSeasonsList()) {
                if (season.getContentId().equals(episode.toJSON().optString("seasonId"))) {
                    episode.setSeason(season);
                }
            }
            return Promise.forValue(episode);
        });
    }
}
