/*
 * Drives Android's MediaPlayer as a SharedPlayer backend. doStart takes the requested URL, adds a
 * prefix for some encrypted streams and prepares it asynchronously. onPrepared loads the track
 * list, applies the starting seek (live edge, restart-TV latency or saved position), starts
 * playback and schedules onPlaybackStart one second later, which a RENDERING_START info event may
 * run sooner. doSeekTo, onSeekComplete and getPlayerCurrentPosition share the seek fields so that
 * stale positions are hidden. An audio change restarts the stream with isSwitchingTrack set, and
 * errors are retried up to three times before the superclass gets them.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.itvfusion.devices.shared.interfaces.MediaMelonInterface;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.android.playback.SharedPlayer;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class MediaPlayerImpl extends SharedPlayer
        implements MediaMelonInterface, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MediaPlayerImpl";

    /**
     * Live TV streams longer than this (12 seconds) are moved to the live edge on prepare.
     */
    private static final long LIVE_TV_MAX_BUFFER_MILLIS = 12 * 1000L;

    /**
     * Read from string resources in the constructor; getPlaybackUrl puts them in front of
     * encrypted HLS and multicast URLs.
     */
    private final String mHlsUrlPrefix;
    private final String mMulticastUrlPrefix;

    /**
     * Position requested by doSeekTo before any offset is added; getPlayerCurrentPosition reports
     * it while a seek is pending and for a short time after.
     */
    private long mTargetSeekPosition;

    /**
     * Set in doSeekTo just before seekTo, cleared by onSeekComplete, by closePlayerStream or when
     * the duration is unusable.
     */
    private boolean mIsInSeek;
    /**
     * Wall-clock time of the last onSeekComplete; for the 3000 ms after it,
     * getPlayerCurrentPosition checks the player's position before trusting it.
     */
    private long mLastSeekCompletedTimestamp;

    /**
     * URL handed to setDataSource, possibly prefixed; when it is non-null, closePlayerStream knows
     * a data source was set and resets the player.
     */
    private String mNativePlayerVideoUrl;
    /**
     * Created on first use in initializePlayer and reused across streams; only uninitPlayer
     * releases it and sets it to null.
     */
    private MediaPlayer mPlayer;
    /**
     * Last surface given to setVideoSurface, applied again by initializePlayer and
     * setVideoUrlInternal.
     */
    private Surface mSurface;
    /**
     * Set by onSelectedAudioTrack before it restarts the stream; tells onPrepared to reapply the
     * saved indexes instead of reading the player's choices. Cleared on RENDERING_START or when a
     * final error is reported.
     */
    private boolean isSwitchingTrack = false;

    /**
     * Indexes into the player's full getTrackInfo list, which selectTrack and getSelectedTrack
     * use; -1 means nothing is recorded.
     */
    private int audioTrackIndex = -1;
    private int subtitleTrackIndex = -1;
    private int timedTextTrackIndex = -1;
    /**
     * Full-list indexes of each track type in list order; position i matches label i in the
     * language arrays, so a UI position maps to a player index through get(i).
     */
    private Vector<Integer> audioTracks = new Vector<>();
    private Vector<Integer> subtitleTracks = new Vector<>();
    private Vector<Integer> timedTextTracks = new Vector<>();
    /**
     * Labels built by getTrackLabel, kept parallel to the vectors above.
     */
    private String[] audioLanguages = new String[]{};
    private String[] subtitleLanguages = new String[]{};
    /**
     * Unlike the other label arrays this starts as null; loadTracks gives it an empty array or
     * labels.
     */
    private String[] timedTextLanguages;

    /**
     * Set by BUFFERING_START and cleared by BUFFERING_END, onPlaybackStart and closePlayerStream.
     */
    private boolean mIsBuffering;

    /**
     * One shared instance, because Handler.removeCallbacks matches by identity; the same object is
     * posted in onPrepared and removed in stopVideo, onError and onPlaybackStart.
     */
    private Runnable onPlaybackStartRunnable = this::onPlaybackStart;

    public MediaPlayerImpl(Context context) {
        super(context);
        Resources res = context.getResources();
        mHlsUrlPrefix = res.getString(R.string.setting_player_hls_url_prefix);
        mMulticastUrlPrefix = res.getString(R.string.setting_player_multicast_url_prefix);
    }

    @Override
    protected long getPlayerCurrentPosition() {
        long result = -1;
        if (isPrepared()) {
            if (mIsInSeek) {
                result = mTargetSeekPosition;
            } else if (System.currentTimeMillis() - mLastSeekCompletedTimestamp < 3000) {
                result = mPlayer.getCurrentPosition();
                if (result == 0 || result > mPlayer.getDuration()) {
                    // shortly after a seek the reported position may not be updated yet, so return the target seek position
                    result = mTargetSeekPosition;
                }
            } else {
                result = mPlayer.getCurrentPosition();
            }
        }
        ItvLog.d(TAG, "getPlayerCurrentPosition(): " + result);
        return result;
    }

    @Override
    public boolean isPaused() {
        // False before prepare even when the paused flag is set.
        return isPrepared() && paused;
    }

    @Override
    public long getPlayerDuration() {
        return isPrepared() ? mPlayer.getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {
        // Unlike isPaused, it does not require isPrepared: it is true as soon as a player exists
        // and the paused flag is clear.
        return mPlayer != null && !paused;
    }

    @Override
    public boolean isActive() {
        // True while a player exists and a URL is either playing or waiting to start.
        return mPlayer != null && (mPlayerVideoUrl != null || mRequestedVideoUrl != null);
    }

    @Override
    public boolean isBuffering() {
        return mIsBuffering;
    }

    @Override
    public void pause() {
        // Does nothing before prepare; the flag is set before the native pause.
        if (isPrepared()) {
            setPaused(true);
            mPlayer.pause();
        }
    }

    @Override
    protected void doStart() {
        // An empty or null request is dropped without touching the current stream.
        if (TextUtils.isEmpty(mRequestedVideoUrl)) {
            ItvLog.i(TAG, "doStart() ignored empty request video url!");
            return;
        }

        // The request is moved and cleared before initializePlayer, so the setVideoSurface call
        // inside it only attaches the surface and does not call start() again.
        mPlayerVideoUrl = mRequestedVideoUrl;
        mRequestedVideoUrl = null;
        initializePlayer();
        // Runs after initializePlayer, whose closePlayerStream clears mNativePlayerVideoUrl, so
        // the new URL replaces the old one.
        mNativePlayerVideoUrl = getPlaybackUrl();

        try {
            // Listeners go on before setDataSource so that onPrepared and onError of the new
            // stream reach this object. An IOException is sent to onError with MEDIA_ERROR_UNKNOWN
            // and takes the same retry path as player errors.
            attachListeners();
            mPlayer.setDataSource(mNativePlayerVideoUrl);
            ItvLog.d(TAG, "initializePlayer: prepareAsync(), mPlayer=" + mPlayer);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            ItvLog.d(TAG, "Unable to start playback of " + mNativePlayerVideoUrl, e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // encrypted streams are played through a protocol specific url prefix
    private String getPlaybackUrl() {
        // A prefix is added only when the resource is encrypted and the URL is not empty: HLS gets
        // mHlsUrlPrefix, IGMP and IGMPv3 get mMulticastUrlPrefix. Other protocols, unencrypted
        // resources and a missing resource leave the URL unchanged.
        String player_url;
        String player_url_prefix = "";
        String video_url = mPlayerVideoUrl;

        if (!TextUtils.isEmpty(video_url) && mPlayableResource != null && mPlayableResource.isEncrypted()) {
            switch (mPlayableResource.getPlayableProtocol()) {
                case HLS:
                    player_url_prefix = mHlsUrlPrefix;
                    break;
                case IGMP:
                case IGMPV3:
                    player_url_prefix = mMulticastUrlPrefix;
                    break;
                default:
                    player_url_prefix = "";
                    break;
            }

            // The prefix is never added twice: with a prefix P, a URL U becomes P+U, a URL already
            // starting with P stays as it is, and an empty prefix leaves U unchanged.
            player_url = !TextUtils.isEmpty(player_url_prefix) && !video_url.startsWith(player_url_prefix) ? player_url_prefix + video_url : video_url;
        } else {
            player_url = video_url;
        }

        return player_url;
    }

    @Override
    protected void doResume() {
        // Ignored before prepare. The paused flag is cleared before start, so isPaused and
        // isPlaying are already correct when listeners hear of it.
        if (isPrepared()) {
            setPaused(false);
            mPlayer.start();
            notifyListener(6);
        }
    }

    @Override
    protected void stopVideo() {
        super.stopVideo();
        mainHandler.removeCallbacks(onPlaybackStartRunnable);
    }

    @Override
    protected void closePlayerStream() {
        // stop is called only while playing. reset runs only when a data source was set; it
        // returns the player to the idle state, where setDataSource may be called again. Listeners
        // are detached first so that callbacks from the old stream don't reach this object. The
        // player object is kept for reuse.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            if (mNativePlayerVideoUrl != null) {
                detachListeners();
                mPlayer.reset();
            }
        }

        mIsBuffering = false;
        mIsInSeek = false;
        mNativePlayerVideoUrl = null;

        super.closePlayerStream();
    }

    @Override
    public void mute() {
        setVolume(0);
    }

    @Override
    public void unmute() {
        setVolume(1f);
    }

    @Override
    public void setVideoSizing(int videosizingId) {
        int videoWidth = mPlayer != null ? mPlayer.getVideoWidth() : 0;
        int videoHeight = mPlayer != null ? mPlayer.getVideoHeight() : 0;
        setVideoSizingForSurfaceView(videosizingId, videoWidth, videoHeight);
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayer != null)
            mPlayer.setVolume(volume, volume);
    }

    @Override
    protected void doSeekTo(long position) {
        if (isPrepared()) {
            mIsInSeek = true;
            mTargetSeekPosition = position;

            if (position > 0) {
                long offset_with_milliseconds = mVideo instanceof ItvVodAssetObject || mVideo instanceof ItvTrailerObject ? mSeekPlayerOffsetVod : mSeekPlayerOffsetLiveTv;

                ItvLog.d(TAG, "seekTo offset with milliseconds: " + offset_with_milliseconds);

                position += offset_with_milliseconds;
            }

            int duration = mPlayer.getDuration();

            // Seeks at or past the end land 1 ms before it. For example, a duration of 100000 and
            // a request of 99500 plus an offset of 1000 gives 99999. A duration of 0 or less makes
            // the seek a no-op, so no seek is pending.
            if (position >= duration) {
                if (duration <= 0) {
                    ItvLog.w(TAG, "doSeekTo ignored. Player duration is 0.");
                    mIsInSeek = false;
                    return;
                } else {
                    ItvLog.d(TAG, "doSeekTo update seek (position: %d) to match the player (duration: %d)", position, duration);
                }
                position = Math.max(0, duration - 1);
            }
            ItvLog.d(TAG, "doSeekTo: " + position);
            mPlayer.seekTo((int) position);
        }
    }

    /**
     * Rebuilds every list from scratch, so tracks from an earlier stream never remain. The player
     * reports tracks only after prepare, and before that the lists stay empty. The loop index is
     * the full-list index that selectTrack uses. Track types other than audio, subtitle and timed
     * text are skipped.
     */
    private void loadTracks() {
        audioTracks = new Vector<>();
        subtitleTracks = new Vector<>();
        timedTextTracks = new Vector<>();
        audioLanguages = new String[]{};
        subtitleLanguages = new String[]{};
        timedTextLanguages = new String[]{};

        if (mPlayer != null) {
            MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
            if (tracks != null && tracks.length > 0) {
                ArrayList<String> audio_langs_arr = new ArrayList<>();
                ArrayList<String> subtitle_langs_arr = new ArrayList<>();
                ArrayList<String> timedtext_langs_arr = new ArrayList<>();

                for (int i = 0; i < tracks.length; i++) {

                    boolean is_forced_subs = false;
                    boolean is_default_track = false;
                    boolean is_autoselect = false;
                    MediaPlayer.TrackInfo track = tracks[i];
                    int ttype = track.getTrackType();

                    switch (ttype) {

                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            audioTracks.add(i);

                            audio_langs_arr.add(getTrackLabel(track.getLanguage(), false));
                            break;

                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            subtitleTracks.add(i);

                            // MediaFormat carries these integer keys only on Android 10 (Q) and
                            // later; a missing key reads as 0. Only the forced flag changes the
                            // label.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                is_forced_subs = track.getFormat().getInteger("is-forced-subtitle", 0) != 0;
                                is_default_track = track.getFormat().getInteger("is-default", 0) != 0;
                                is_autoselect = track.getFormat().getInteger("is-autoselect", 0) != 0;
                            }

                            subtitle_langs_arr.add(getTrackLabel(track.getLanguage(), is_forced_subs));
                            break;

                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                            timedTextTracks.add(i);

                            timedtext_langs_arr.add(getTrackLabel(track.getLanguage(), false));
                            break;
                    }
                }

                audioLanguages = audio_langs_arr.toArray(new String[]{});
                subtitleLanguages = subtitle_langs_arr.toArray(new String[]{});
                timedTextLanguages = timedtext_langs_arr.toArray(new String[]{});
            }
        }
    }

    @Override
    public boolean hasSubtitleTracks() {
        return getSubtitleTracks().length > 1;
    }

    @Override
    public String[] getSubtitleTracks() {
        if (mPlayer == null)
            return new String[]{};
        return subtitleLanguages;
    }

    @Override
    protected void onSelectedSubtitleTrack(int index, boolean notify) {
        if (index < 1) {
            setCcEnabled(false, notify);
        } else {
            setCcEnabled(true, notify);

            // set track index with actual value and call selectTrack
            index -= 1;
            if (getSubtitleTracks().length > index) {
                int oldSubtitleTrackIndex = subtitleTrackIndex;
                subtitleTrackIndex = subtitleTracks.get(index);
                if (oldSubtitleTrackIndex != subtitleTrackIndex) {
                    mPlayer.selectTrack(subtitleTrackIndex);
                }
            }
        }
        mCcEnabled = isCCEnabled(mContext);
    }

    @Override
    public boolean hasAudioTracks() {
        return audioTracks != null && audioTracks.size() > 1;
    }

    @Override
    public String[] getAudioTracks() {
        if (mPlayer == null)
            return new String[]{};
        return audioLanguages;
    }

    @Override
    public int getSelectedAudioTrack() {
        if (audioTrackIndex < 0 || audioTracks.size() == 0)
            return -1;
        for (int i = 0; i < audioTracks.size(); i++) {
            if (audioTracks.get(i) == audioTrackIndex)
                return i;
        }
        return 0;
    }

    @Override
    protected void onSelectedAudioTrack(int index) {
        if (getAudioTracks().length > index) {
            index = audioTracks.get(index);
            if (audioTrackIndex != index) {
                audioTrackIndex = index;
                mRequestedVideoUrl = mPlayerVideoUrl; // save video URL to be re-used
                isSwitchingTrack = true;
                doStart();
            }
        }
    }

    /**
     * ("en", true) gives "en-forced", ("", true) gives "-forced", and an empty language without
     * the forced flag gives "".
     */
    private String getTrackLabel(String language, boolean isForced) {
        StringBuilder label = new StringBuilder();
        if (!TextUtils.isEmpty(language))
            label.append(language);
        if (isForced)
            label.append("-forced");
        return label.toString();
    }

    @Override
    protected boolean setVideoUrlInternal(CommonInfo item, PlayableResource playableResource, PlayMode playMode, long startOffset, boolean startPlayback, boolean isNext) {
        boolean result = super.setVideoUrlInternal(item, playableResource, playMode, startOffset, startPlayback, isNext);
        setVideoSurface(mSurface);
        return result;
    }

    private void initializePlayer() {
        // On first use this creates the player and, on Android 9 (P) and later, registers a
        // subtitle data listener that does nothing. Later calls close the current stream instead,
        // which resets the player. Any exception is sent to onError with MEDIA_ERROR_UNKNOWN.
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mPlayer.setOnSubtitleDataListener((mp, subtitleData) -> {
                    });
                }
            } else {
                closePlayerStream();
            }
            setSurface();
        } catch (Exception e) {
            Log.e(TAG, "initializePlayer: failed" , e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void attachListeners() {
        // This object receives the prepared, error, info and seek callbacks; size changes go to
        // onVideoSizeChangedListener. detachListeners clears the same five.
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        }
    }

    private void detachListeners() {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnErrorListener(null);
            mPlayer.setOnInfoListener(null);
            mPlayer.setOnSeekCompleteListener(null);
            mPlayer.setOnVideoSizeChangedListener(null);
        }
    }

    @Override
    public void uninitPlayer() {
        if (mPlayer != null) {
            ItvLog.d(TAG, "releasePlayer: mPlayer=" + mPlayer);
            closePlayerStream();
            ItvLog.d(TAG, "releasePlayer: release()");
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void destroyPlayer() {
        uninitPlayer();
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;

        if (mSurface != null && (!TextUtils.isEmpty(mRequestedVideoUrl) || !TextUtils.isEmpty(mPlayerVideoUrl))) {

            mSurfaceView = getSurfaceView();
            setVideoAspectRatio(mVideoAspectRatio);
            mIsSurfaceSet = true;

            if (mPlayer != null)
                mPlayer.setSurface(mSurface);

            if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
                notifyListener(0);
                start();
            }
        } else if (surface == null) {
            mIsSurfaceSet = false;
            mSurfaceView = null;
            if (mPlayer != null)
                mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void suspend(int reason) {
        if (mPlayer == null) {
            return;
        }
        updateBookmark();
        savePlaybackData();
        if (mPlayer != null) {
            stopVideo();
        }
        restoreSavedPlaybackData();
    }

    private void setSurface() {
        // Applies the stored surface again only when one is known.
        if (mSurface != null) {
            setVideoSurface(mSurface);
        }
    }

    private void releaseDRM() {
        // Available on Android 8 (O) and later; DRM is released only when the player reports DRM
        // info, and NoDrmSchemeException is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (mPlayer.getDrmInfo() != null) {
                    mPlayer.releaseDrm();
                }
            } catch (MediaPlayer.NoDrmSchemeException e) {
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.d(TAG, "onPrepared");
        notifyListener(8);
        loadTracks(); // mPlayer.getTrackInfo() contains tracks only on prepared state
        mainHandler.postDelayed(onPlaybackStartRunnable, 1000L);

        if (isLiveTv() && mPlayer.getDuration() > LIVE_TV_MAX_BUFFER_MILLIS) {
            if (mPlayableResource != null) {
                switch (mPlayableResource.getPlayableProtocol()) {
                    case HLS:
                    case DASH:
                        seekTo(mPlayer.getDuration());
                        break;
                    default: break;
                }
            }
        } else if (isResumingRestartTV()) {
            // the resume position is moved back by the configured restart TV latency
            long position = mPosition > 0 ? mPosition : ((Playable)getCurrentContent()).getPosition() * 1000;
            // For example, a content position of 300 gives 300000; with a latency of 5000 the seek
            // goes to 295000. A position at or below the latency is used without adjustment.
            if (position > mRestartTvLatencyMillis) {
                ItvLog.d(TAG, "seekTo adjust restart TV position with -" + mRestartTvLatencyMillis);
                position -= mRestartTvLatencyMillis;
            }
            seekTo(position);
        } else if (mPosition >= 0) {
            seekTo(mPosition);
        }

        // start is called only if the player is not already playing.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            ItvLog.d(TAG, "### mPlayer.start()");
        }

        // After an audio switch the saved indexes are applied to the new stream; otherwise the
        // player's own selections are recorded.
        if(isSwitchingTrack) {
            selectTracks();
        } else {
            audioTrackIndex = getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            subtitleTrackIndex = getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
            timedTextTrackIndex = getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        }

    }

    /**
     * Any exception from getSelectedTrack is logged and -1 is returned, the same value as no
     * selection.
     */
    private int getSelectedTrackByType(int trackType) {
        int selectedTrackIndex = -1;
        if (mPlayer != null) {
            try {
                selectedTrackIndex = mPlayer.getSelectedTrack(trackType);
            } catch (Exception e) {
                ItvLog.d(TAG, "Error getting the selected track for type " + trackType + ", msg: " + e.getMessage());
            }
        }
        return selectedTrackIndex;
    }

    private void selectTracks() {
        // Each saved full-list index is applied only if it is between 0 and the current track
        // count; -1 entries are skipped.
        MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
        int maxTrackIndex = tracks.length;

        if (audioTrackIndex > -1 && audioTrackIndex < maxTrackIndex) {
            mPlayer.selectTrack(audioTrackIndex);
            ItvLog.d(TAG, "### audio: mPlayer.selectTrack(" + audioTrackIndex + ")");
        }

        if (subtitleTrackIndex > -1 && subtitleTrackIndex < maxTrackIndex) {
            mPlayer.selectTrack(subtitleTrackIndex);
            ItvLog.d(TAG, "### subtitle: mPlayer.selectTrack(" + subtitleTrackIndex + ")");
        }

        if (timedTextTrackIndex > -1 && timedTextTrackIndex < maxTrackIndex) {
            mPlayer.selectTrack(timedTextTrackIndex);
            ItvLog.d(TAG, "### timedText: mPlayer.selectTrack(" + timedTextTrackIndex + ")");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp.isPlaying()) {
            // errors are ignored while the player is still playing
            return true;
        }

        ItvLog.e(TAG, String.format(Locale.ROOT, "onError() (what: %s) (extra: %s) (url: %s)", getErrorString(what), getErrorString(extra), mNativePlayerVideoUrl));
        onError(what, extra);
        return true;
    }

    /**
     * Retries playback with a growing delay before reporting the error.
     */
    @Override
    protected void onError(int errorCode, int errorType) {
        mainHandler.removeCallbacks(onPlaybackStartRunnable);
        boolean willAttemptRetry = retryPlaybackCounter < 3;
        boolean willThrowError = !willAttemptRetry;
        if (willAttemptRetry) {
            ++retryPlaybackCounter;
            ItvLog.d(TAG, "retryPlayback - " + retryPlaybackCounter + ".");
        }
        if (willThrowError) {
            retryPlaybackCounter = 0;
            isSwitchingTrack = false;
            super.onError(errorCode, errorType);
        } else {
            retryPlayback(Math.min(retryPlaybackCounter * 1000, mRetryDelayMaxMillis));
        }
    }

    private void onPlaybackStart() {
        // Removing the posted runnable stops the delayed call when RENDERING_START runs this
        // first. Tracks are loaded again, and the four notifications are sent in this fixed order.
        mainHandler.removeCallbacks(onPlaybackStartRunnable);
        mIsBuffering = false;
        loadTracks();
        notifyListener(2);
        notifyListener(1);
        notifyListener(9);
        notifyListener(3);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: { // BUFFERING_START
                mIsBuffering = true;
                notifyListener(0);
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: { // BUFFERING_END
                mIsBuffering = false;
                notifyListener(1);
                break;
            }
            case MediaPlayer.MEDIA_INFO_RENDERING_START: { // RENDERING START
                onPlaybackStart();
                isSwitchingTrack = false;
                ItvLog.d(TAG, "### start audio: getSelectedTrack Index=" + getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                ItvLog.d(TAG, "### start subs: getSelectedTrack Index=" + getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE));
                ItvLog.d(TAG, "### start timedText: getSelectedTrack Index=" + getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
                break;
            }

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                loadTracks(); // A new set of metadata is available.
                checkPreferredLanguages();
                ItvLog.d(TAG, "MEDIA_INFO_METADATA_UPDATE: A new set of metadata is available");
                break;

            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                ItvLog.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE: Subtitle track is not supported");
                break;

            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                ItvLog.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT: Reading the subtitle track took too long time");
                break;
        }

        return true;
    }

    private void logInfo(int what, int extra) {
        // Turns an info code into a readable name for the verbose log; unlisted codes log as
        // UNKNOWN followed by the extra value.
        String whatString = "UNKNOWN";

        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                whatString = "UNKNOWN";
                break;

            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                whatString = "BAD_INTERLEAVING";
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                whatString = "BUFFERING_END";
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                whatString = "BUFFERING_START";
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                whatString = "METADATA_UPDATE";
                break;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                whatString = "NOT_SEEKABLE";
                break;

            case MediaPlayer.MEDIA_INFO_RENDERING_START:
                whatString = "RENDERING_START";
                break;

            case 703: // bandwidth
                whatString = "BANDWIDTH " + extra + " kbps";
                break;

            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                whatString = "SUBTITLE_TIMED_OUT";
                break;

            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                whatString = "UNSUPPORTED_SUBTITLE";
                break;

            default:
                whatString = "UNKNOWN " + extra;
                break;
        }

        ItvLog.v(TAG, "onInfo: " + whatString);
    }

    @Override
    public String getPlayerVersion() {
        // Built from the OS release string of the device.
        return "MediaPlayer Android " + Build.VERSION.RELEASE;
    }

    private static String getErrorString(int code) {
        // Known MediaPlayer error codes map to their constant names, and any other code is shown
        // in parentheses, so -38 becomes "(-38)".
        switch (code) {
            case MediaPlayer.MEDIA_ERROR_SYSTEM: // -2147483648
                return "MEDIA_ERROR_SYSTEM";

            case MediaPlayer.MEDIA_ERROR_MALFORMED: // -1007
                return "MEDIA_ERROR_MALFORMED";

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: // 200
                return "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: // 100
                return "MEDIA_ERROR_SERVER_DIED";

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: // -110
                return "MEDIA_ERROR_TIMED_OUT";

            case MediaPlayer.MEDIA_ERROR_UNKNOWN: // 1
                return "MEDIA_ERROR_UNKNOWN";

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: // -1010
                return "MEDIA_ERROR_UNSUPPORTED";

            case MediaPlayer.MEDIA_ERROR_IO: // -1004
                return "MEDIA_ERROR_IO";
        }

        return "(" + code + ")";
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mIsInSeek = false;
        mLastSeekCompletedTimestamp = System.currentTimeMillis();
        notifyListener(10);
        if (isPrepared() && !isPaused() && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    @Override
    public void zoomIn() {
    }

    @Override
    public void zoomOut() {
    }

    @Override
    public String getDrmVersion() {
        return "";
    }

    @Override
    public String getMediaMelon() {
        return null;
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        return false;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }

    /**
     * On each size change, the saved sizing option is applied again; setVideoSizing reads the new
     * width and height from the player.
     */
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // resize for new width/height
            int newId = VideoSizingOption.getSavedVideoSizingId(mContext);
            setVideoSizing(newId);
        }
    };
}
