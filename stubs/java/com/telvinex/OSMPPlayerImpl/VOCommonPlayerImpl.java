// Stand-in for the player SDK's player (a renderer): the called members only, plain state. It holds no licence
// and accepts none: setPreAgreedLicense and setLicenseContent answer VO_OSMP_ERR_LICENSE_FAIL, and every open()
// ends in VO_OSMP_CB_LICENSE_FAIL to the listener. No media is ever opened, so positions, durations and track
// counts stay empty. It logs each open with its URL.
package com.telvinex.OSMPPlayerImpl;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL;
import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_ERROR_DATA;

public class VOCommonPlayerImpl implements VOCommonPlayer {
    private static final VOCommonPlayerAssetSelection NOTHING_SELECTED = new VOCommonPlayerAssetSelection() {
        @Override
        public int getAudioIndex() {
            return -1;
        }

        @Override
        public int getSubtitleIndex() {
            return -1;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VOCommonPlayerListener listener;

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        this.listener = listener;
        return VO_OSMP_ERR_NONE;
    }

    /** The open is asynchronous: its licence failure reaches the listener from the main looper. */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        Log.i("VOCommonPlayerImpl", "open(" + url + ")");
        handler.post(() -> {
            if (listener != null) {
                listener.onVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL, VO_OSMP_ERR_LICENSE_FAIL.getValue(), 0, null);
            }
        });
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreAgreedLicense(String key) {
        return VO_OSMP_ERR_LICENSE_FAIL;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return VO_OSMP_ERR_LICENSE_FAIL;
    }

    /** Nothing plays without a licence. */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE start() {
        return VO_OSMP_ERR_LICENSE_FAIL;
    }

    /** Nothing is opened, so there is no state. */
    @Override
    public VOOSMPType.VO_OSMP_STATE getPlayerState() {
        return null;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return new File(path).canRead() ? VO_OSMP_ERR_NONE : VO_OSMP_SRC_ERR_ERROR_DATA;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        return new File(path).isDirectory() ? VO_OSMP_ERR_NONE : VO_OSMP_SRC_ERR_ERROR_DATA;
    }

    @Override
    public String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module) {
        return module == VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK ? "stand-in" : "none";
    }

    /** Stable for this device. */
    @Override
    public String getDRMUniqueIdentifier() {
        return UUID.nameUUIDFromBytes(Build.FINGERPRINT.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public VOCommonPlayerAssetSelection getPlayingAsset() {
        return NOTHING_SELECTED;
    }

    @Override
    public VOCommonPlayerAssetSelection.VOOSMPAssetProperty getAudioProperty(int index) {
        throw new IndexOutOfBoundsException("no audio track " + index);
    }

    @Override
    public VOCommonPlayerAssetSelection.VOOSMPAssetProperty getSubtitleProperty(int index) {
        throw new IndexOutOfBoundsException("no subtitle track " + index);
    }

    /** No tracks to select. */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index) {
        return VO_OSMP_SRC_ERR_ERROR_DATA;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        return VO_OSMP_SRC_ERR_ERROR_DATA;
    }

    /** No media, so no thumbnails. */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE requestThumbnails(long start, long end, VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE preference, long interval) {
        return VO_OSMP_SRC_ERR_ERROR_DATA;
    }

    /** Nothing plays, so no analytics are gathered. */
    @Override
    public String getAnalyticsExportPacket() {
        return null;
    }

    // Empty media: no position, duration, size, tracks or thumbnails.

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public long getMinPosition() {
        return 0;
    }

    @Override
    public long getMaxPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getAudioCount() {
        return 0;
    }

    @Override
    public int getSubtitleCount() {
        return 0;
    }

    @Override
    public boolean isThumbnailAvailable() {
        return false;
    }

    // Settings a renderer would apply to the media; with none opened they are accepted and have no effect.

    @Override
    public void setPlayerConfig(Object config) {
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE pause() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE stop() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE close() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE destroy() {
        listener = null;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE suspend(boolean keepAudio) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE resume(View view) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPosition(long position) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE mute() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE unmute() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setVolume(float volume) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setAudioPlaybackSpeed(float speed) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setView(View view) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setSurface(Surface surface) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect rect) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setParameter(int id, Object value) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE commitSelection() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE resetSubtitleParameter() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setSubtitleBoundingBox(float top, float left, float bottom, float right) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String apiName) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE addConfiguration(String json) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreference(VOOSMPType.VO_OSMP_PREFERENCE preference) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setHWDecoderMaxResolution(int width, int height) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setBitrateThreshold(int min, int max) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setInitialBufferingTime(int millis) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int millis) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setMaxBufferingTime(int millis) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableDSPClock(boolean enable) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setHTTPHeader(String name, String value) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableAnalyticsAgent(boolean enable) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsAgentAppID(String appId) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsAgentCUID(String cuid) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        return VO_OSMP_ERR_NONE;
    }
}
