// Stand-in for the player SDK's player interface: only the members the app calls.
package com.telvinex.OSMPPlayer;

import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public interface VOCommonPlayer {
    void setPlayerConfig(Object config);

    String getDRMUniqueIdentifier();

    String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module);

    VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    /** Opens the stream; with the async flag the outcome reaches the listener later. */
    VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param);

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    VO_OSMP_RETURN_CODE stop();

    VO_OSMP_RETURN_CODE close();

    VO_OSMP_RETURN_CODE destroy();

    VO_OSMP_RETURN_CODE suspend(boolean keepAudio);

    VO_OSMP_RETURN_CODE resume(View view);

    VOOSMPType.VO_OSMP_STATE getPlayerState();

    /** Positions and durations in milliseconds. */
    long getPosition();

    VO_OSMP_RETURN_CODE setPosition(long position);

    long getMinPosition();

    long getMaxPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    VO_OSMP_RETURN_CODE mute();

    VO_OSMP_RETURN_CODE unmute();

    VO_OSMP_RETURN_CODE setVolume(float volume);

    VO_OSMP_RETURN_CODE setAudioPlaybackSpeed(float speed);

    VO_OSMP_RETURN_CODE setView(View view);

    VO_OSMP_RETURN_CODE setSurface(Surface surface);

    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect rect);

    VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio);

    VO_OSMP_RETURN_CODE setParameter(int id, Object value);

    int getAudioCount();

    int getSubtitleCount();

    VOCommonPlayerAssetSelection.VOOSMPAssetProperty getAudioProperty(int index);

    VOCommonPlayerAssetSelection.VOOSMPAssetProperty getSubtitleProperty(int index);

    VOCommonPlayerAssetSelection getPlayingAsset();

    VO_OSMP_RETURN_CODE selectAudio(int index);

    VO_OSMP_RETURN_CODE selectSubtitle(int index);

    VO_OSMP_RETURN_CODE commitSelection();

    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VO_OSMP_RETURN_CODE resetSubtitleParameter();

    /** Percentages of the video frame. */
    VO_OSMP_RETURN_CODE setSubtitleBoundingBox(float top, float left, float bottom, float right);

    VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages);

    VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages);

    VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String apiName);

    VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

    VO_OSMP_RETURN_CODE setPreAgreedLicense(String key);

    VO_OSMP_RETURN_CODE addConfiguration(String json);

    VO_OSMP_RETURN_CODE setPreference(VOOSMPType.VO_OSMP_PREFERENCE preference);

    VO_OSMP_RETURN_CODE setHWDecoderMaxResolution(int width, int height);

    VO_OSMP_RETURN_CODE setBitrateThreshold(int min, int max);

    VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate);

    VO_OSMP_RETURN_CODE setInitialBufferingTime(int millis);

    VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int millis);

    VO_OSMP_RETURN_CODE setMaxBufferingTime(int millis);

    VO_OSMP_RETURN_CODE enableDSPClock(boolean enable);

    VO_OSMP_RETURN_CODE setHTTPHeader(String name, String value);

    VO_OSMP_RETURN_CODE enableAnalyticsAgent(boolean enable);

    VO_OSMP_RETURN_CODE setAnalyticsAgentAppID(String appId);

    VO_OSMP_RETURN_CODE setAnalyticsAgentCUID(String cuid);

    /** The JSON array of analytics items gathered since the last call, or null when none. */
    String getAnalyticsExportPacket();

    VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable);

    /** The one listener told when an export packet is ready; null removes it. */
    VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener);

    boolean isThumbnailAvailable();

    /** Thumbnails of start..end (ms) every interval ms, reported to the listener as they come and when done. */
    VO_OSMP_RETURN_CODE requestThumbnails(long start, long end, VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE preference, long interval);
}
