/*
 * Declares the playback contract used by the thumbnail requester and other callers. It covers
 * loading content, transport control, position and duration queries, audio and subtitle track
 * selection, user seek notifications, and thumbnail and analytics listeners. It also holds
 * suspend-mode and error-code constants and a static helper that turns an error code into a
 * readable string.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.view.Surface;
import android.view.View;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.models.PlayerAnalyticsEntry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface MinervaPlayer
{
    /**
     * Mode values for suspend(); the SuspendMode marker below lists no allowed values, so the
     * compiler does not limit callers to these three.
     */
    int SUSPEND_KEEP_AUDIO = 1;
    int SUSPEND_KEEP_STREAM = 2;
    int SUSPEND_ALL = 3;

    /**
     * Source retention means the annotation is dropped at compile time and has no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SuspendMode {}

    String IS_SHOW_TEXT_ENABLED = "is_show_text_enabled";

    /**
     * Negative values, so they never clash with the positive codes below.
     */
    int ERROR_PARENTALLY_RESTRICTED = -1;
    int ERROR_PRM_CONCURRENCY = -2;
    int ERROR_GENERIC = -3;

    int ERROR_NO_INTERNET_OR_NETWORK_CONNECTION = 49;
    int ERROR_DEVICE_NOT_IN_WHITE_LIST = 35;
    int ERROR_DEVICE_ROOTED = 47;
    int ERROR_ASSET_NOT_ALLOWED_ON_DEVICE = 48;
    int ERROR_CODEC_NOT_SUPPORT = 99990;
    int ERROR_LIVE_PROGRAM_NOT_PURCHASED = 99991;
    int ERROR_LIVE_PROGRAM_PURCHASED = 99992;
    int ERROR_LIVE_PROGRAM_PURCHASE_LIMIT_EXCEEDED = 99993;

    /**
     * Only the three device and asset codes get a name: 47 yields "47 - ERROR_DEVICE_ROOTED",
     * while 49 or -3 yield just "49" or "-3".
     */
    static String getDrmErrorName(int errorCode) {
        String errorName = null;
        switch (errorCode) {
            case ERROR_DEVICE_NOT_IN_WHITE_LIST:
                errorName = "ERROR_DEVICE_NOT_IN_WHITE_LIST";
                break;
            case ERROR_DEVICE_ROOTED:
                errorName = "ERROR_DEVICE_ROOTED";
                break;
            case ERROR_ASSET_NOT_ALLOWED_ON_DEVICE:
                errorName = "ERROR_ASSET_NOT_ALLOWED_ON_DEVICE";
                break;
        }
        return (errorName != null) ? errorCode + " - " + errorName : String.valueOf(errorCode);
    }

    void addPlayerListener(MinervaPlayerCallback callback);

    void removePlayerListener(MinervaPlayerCallback callback);

    void onAttach(Activity activity);

    void setVideo(CommonInfo details, PlayableResource playableResource, PlayMode mode, long tuneInPosition, boolean immediate, boolean force);

    void setDetailsObject(CommonInfo details);

    void setVideoSurface(Surface surface);

    void setPlaybackSpeed(float speed);

    void zoomIn();

    void zoomOut();

    void setVideoAspectRatio(float aspectRatio);

    void setVideoSizing(int videoSizing);

    void setCcEnabled(boolean enabled, boolean skipSave);

    void setIgnoreBookmark(boolean ignore);

    void setVolume(float volume);

    boolean isMuted();

    void mute();

    void unmute();

    void start();

    void suspend(@SuspendMode int mode);

    void pause();

    void resume();

    void seekTo(long msec);

    void stopPlayback(boolean onPause);

    void destroyPlayer();

    void uninitPlayer();

    Activity getActivity();

    CommonInfo getCurrentContent();

    CommonInfo getPreviousContent();

    PlayMode getMode();

    PlayMode getPreviousMode();

    /**
     * The thumbnail requester compares this with range ends; a value of zero or less stops any
     * range from being placed first when the queue is built.
     */
    long getCurrentPosition();

    /**
     * The thumbnail requester splits the larger of this value and the library's position span into
     * ranges.
     */
    long getDuration();

    /**
     * The thumbnail requester treats this as an exclusive upper bound, so a range ending at or
     * beyond it is never moved to the front.
     */
    long getPlayerDuration();

    long getBufferedPosition();

    ItvPlayableObject pullPlayable();

    /**
     * Seek data given to the thumbnail requester needs a positive seekIntervalMillis, or its
     * constructor throws.
     */
    void setSeekData(SeekData seekData);

    SeekData getSeekData();

    void cancelPlaybackRequest();

    void onFullscreenModeChanged();

    void onUserSeekStarted();

    void onUserSeekPositionChanged(long position);

    void onUserSeekFinished(boolean commit);

    boolean isPlayerSessionTimeoutResume();

    void setIsPlayerSessionTimeoutResume(boolean isPlayerSessionTimeoutResume);

    View getSubtitleView();

    boolean isActive();

    byte[][] getThumbnailsData();

    void updateTargetLatency();

    void checkPreferredLanguages();

    boolean supportsPlaybackSpeed();

    PlayerContentDownloader getPlayerContentDownloader();

    void setThumbnailListener(MinervaPlayer.ThumbnailListener thumbnailListener);

    long getTuneInPosition();
    boolean isSeekEnabled();

    boolean hasAudioTracks();

    String[] getAudioTracks();

    int getSelectedAudioTrack();

    void setSelectedAudioTrack(Track track);

    Track[] getAudioOptions();

    boolean hasSubtitleTracks();

    String[] getSubtitleTracks();

    int getSelectedSubtitleTrack();

    void setSelectedSubtitleTrack(Track track);

    Track[] getSubtitleOptions();

    void updateBookmark();

    boolean isPlaying();

    /**
     * While this is true, the thumbnail requester sends nothing and keeps its queue as it is.
     */
    boolean isPaused();

    boolean canStopVideoOnActivityStop();

    boolean isBuffering();

    String getPlayerVersion();

    String getDrmVersion();

    String getMediaMelon();

    void setAnalyticsListener(AnalyticsListener listener);

    Exception getErrorDetails();

    boolean isCcEnabled();

    public interface ThumbnailListener {
        void thumbnailReceived(int index, byte[] data);
    }

    public interface AnalyticsListener {
        void onAnalyticsEvent(List<PlayerAnalyticsEntry> eventsList);
    }
}
