/*
 * Base class for the media players. It keeps the shared playback state: the current and previous
 * content, the mode, the playable resource, the position and the requested and playing URLs. It
 * implements the common part of the player interface and leaves stream control to subclasses
 * through doStart, doResume, doSeekTo and the abstract position and track methods. A request goes
 * from setVideo to setVideoUrlInternal, which records it and resets error and language state, and
 * then to start, which posts doStart, delayed during fast channel zapping. Subclasses report
 * events as numeric codes through notifyListener; the base reacts to some codes and forwards them
 * to registered callbacks on the main thread. Errors resolve their details through a Promise
 * before the video stops, and retries save, close, restore and replay the stream.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.Stopwatch;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * mManagers, mProvider and mTrackingHandler stay null until the session promise subscribed by
 * ensureSession has arrived. setVideoUrlInternal calls ensureSession, so language selection,
 * bookmarks and the prepared event depend on a request having been made first.
 */
public abstract class SharedPlayer implements MinervaPlayer {
    /**
     * Computed in setVideo by comparing the new content's channel with the current one, but only
     * outside retry mode, so a replay keeps the value from the original request.
     */
    private boolean isSameChannel;

    public static final String TARGET_LATENCY_KEY = "pref_target_latency";
    public static final int TARGET_LATENCY_DEFAULT_VALUE = 3;
    /**
     * Returned by getPlayerBufferedPosition unless a subclass overrides it.
     */
    protected static final long DEFAULT_POSITION = -1L;
    private static final String TAG = "SharedPlayer";
    /**
     * Two start requests less than 2000 ms apart count as zapping, and the second one is delayed
     * by mTuneInDelayMillis.
     */
    private static long CHANNEL_ZAPPING_THRESHOLD = 2000;
    /**
     * Static, so every instance shares one handler, and an instance whose session arrives while
     * its mProvider is still null replaces it. The handler reaches only the player that created
     * it, through a weak reference.
     */
    protected static TrackingHandler mTrackingHandler;
    /**
     * Read from resources. It caps the growing delay of retryPlayback() and is the lower bound of
     * a positive retry delay while the device is offline.
     */
    protected final long mRetryDelayMaxMillis;
    /**
     * A HashSet, so a callback added twice is registered once and the notification order is
     * unspecified. mListener fans events out to this set.
     */
    protected final Set<MinervaPlayerCallback> mListeners = new HashSet<>();
    /**
     * Bound to the main looper. Replays and delayed starts are posted here, and events raised on
     * other threads are reposted here.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The application context when one exists, so the player does not hold an Activity.
     */
    protected Context mContext;
    /**
     * Weak, so the player does not keep a finished Activity alive. getActivity returns null before
     * onAttach or after collection, and getSubtitleOptions needs a live activity whenever subtitle
     * tracks exist.
     */
    protected WeakReference<Activity> mActivity;
    /**
     * Starts from the stored preference and is then changed through setCcEnabled. It also decides
     * whether setCcEnabled resets the subtitle index.
     */
    protected boolean mCcEnabled;
    protected ItvEdgeManager mEdgeManager;
    protected ParentalControlManager mParentalManager;
    /**
     * Whether we should support playback speed set
     */
    protected boolean allowPlaybackSpeed;
    protected float currentPlaybackSpeed = 1;
    protected boolean mEnablePlayerListener;
    /**
     * Set only when the error-reason promise fails in onError, and cleared by each new request in
     * setVideoUrlInternal.
     */
    protected Exception mErrorDetail;
    /**
     * While true, setVideoUrlInternal treats a request for the same URL as new, so it is
     * restarted. stopVideo and setVideoUrlInternal clear it.
     */
    protected boolean mErrorOccurred;
    /**
     * Whether usage of the thumbnails is enabled in the configuration
     */
    protected boolean configUseThumbs;
    /**
     * Are we currently playing an encrypted stream?
     */
    protected boolean mIsEncrypted;
    /**
     * The URL for which analytics were last reset. resetAnalytics runs only when the requested URL
     * differs from it, so a replay of the same URL keeps its analytics.
     */
    protected String mLastPlabackUrl;
    protected boolean mIsMuted;
    protected PlayableResource.Protocol mProtocol;
    protected PlayMode mMode;
    protected CommonInfo mVideo;
    protected TrackingDataManager.TrackingInfoProvider mProvider;
    protected SessionDataManager sessionDataManager;
    /**
     * Set by setDetailsObject. The duration, live position, trick-play flags and seek data are
     * computed from this object rather than from mVideo.
     */
    protected CommonInfo videoDetails;
    protected boolean restartTrickPlay;
    protected boolean catchupTrickPlay;
    protected float mVideoAspectRatio;
    /**
     * Player position captured when event code 3 is handled, returned by getTuneInPosition.
     */
    private long tuneInPosition;
    /**
     * URL the concrete player is playing. start compares it with mRequestedVideoUrl to skip
     * duplicate starts, and stopVideo and restoreSavedPlaybackData clear it so a replay opens the
     * stream again.
     */
    protected String mPlayerVideoUrl;
    // support for multi-track audio/subtitles
    protected boolean isPrefLanguageSelectionPassed;
    /**
     * Number of subtitle tracks at the last language check. A different count reruns the
     * selection, for example when a manifest first reports 0 text tracks and later 2.
     */
    private int textTracksCount;
    /**
     * Copy of textTracksCount carried across the close and restore of a retry.
     */
    private int savedTextTracksCount;
    protected boolean mIsSurfaceSet;
    /**
     * Content and mode in effect before the last stopVideo, served by getPreviousContent and
     * getPreviousMode.
     */
    protected CommonInfo mOldVideo;
    protected PlayMode mOldMode;
    /**
     * Together with the fields below, a snapshot taken by savePlaybackData and put back by
     * restoreSavedPlaybackData around closePlayerStream during a retry.
     */
    protected CommonInfo mSavedVideo;
    protected String mSavedPlayerVideoUrl;
    protected PlayMode mSavedMode;
    protected PlayableResource mSavedPlayableResource;
    protected boolean savedIsPrefLanguageSelectionPassed;
    protected PlayableResource mPlayableResource;
    /**
     * Position in milliseconds. setPosition mirrors it into the Playable in seconds, and
     * getCurrentPosition returns it while a retry is in progress.
     */
    protected long mPosition;
    protected boolean mIsTrackingUserSeek;
    protected Surface mSurface;
    protected SurfaceView mSurfaceView;
    protected ManagerHolder mManagers;
    /**
     * Set by retryPlayback and cleared by stopVideo or by event code 3 or 10. While set,
     * getCurrentPosition returns mPosition and events are not forwarded to listeners.
     */
    protected boolean mIsRetryingPlayback;
    private long mLastPlaybackRequestTimestamp;
    /**
     * URL asked for by the last request, or the downloaded file path for offline content; start
     * compares it with mPlayerVideoUrl.
     */
    protected String mRequestedVideoUrl; // used for error reporting
    /**
     * Zero means not paused. setPaused records the time the pause began, and
     * isPlayerSessionExpired measures the timeout from it.
     */
    protected long mPauseTimestamp;
    private boolean isPlayerSessionTimeoutResume = false;
    /**
     * Pending lookup of the error reason. setVideoUrlInternal cancels it so a stale error cannot
     * stop a newer video.
     */
    private Promise<Void> errDetail;
    private Promise.Callback<Void> errCallback;
    /**
     * Limits onError to the first error of each request; setVideoUrlInternal clears it.
     */
    private boolean mIsFirstErrorOccurred;
    /**
     * When event code 3 arrives while this is set, pause() is called, so a replay of a paused
     * stream comes back paused.
     */
    protected boolean isInPausedState;
    protected MinervaPlayer.AnalyticsListener analyticsListener;
    protected MinervaPlayer.ThumbnailListener mThumbnailListener;
    /**
     * Cached seek grid; getSeekData reuses it only while the player duration is unchanged.
     */
    protected SeekData mSeekData;
    protected PlayerFeaturesBase mPlayerFeatures;
    protected int consecutiveContentCount;
    protected boolean playerAnalyticsSupported;
    protected boolean isPlayerStopped = true;
    /**
     * Runs on each arrival of the session promise and refreshes the managers every time. The
     * tracking provider and the handler are built once per instance, while mProvider is null.
     */
    private final Promise.Callback<ManagerHolder> mSessionCallback = new Promise.AbstractCallback<ManagerHolder>() {
        @Override
        protected void onArrival(ManagerHolder managers) {
            mManagers = managers;
            sessionDataManager = mManagers.sessionData;
            mEdgeManager = sessionDataManager.getEdgeManager();
            mParentalManager = mManagers.parental;
            if (mProvider == null) {
                // get player type from string res val
                mProvider = new TrackingDataManager.TrackingInfoProvider(sessionDataManager.getDeviceId(), PlayerType.valueOf(mContext.getString(R.string.player_type)));
                mTrackingHandler = new TrackingHandler(SharedPlayer.this, mProvider);
            }
        }

        // A failed session leaves the managers as they were, null if no session ever arrived.
        @Override
        protected void onError(Exception error) {
            // ignored
        }
    };
    /**
     * Replays the current request at mPosition. Because mPlayerVideoUrl is null after
     * restoreSavedPlaybackData, start does not treat the URL as already playing and schedules a
     * new start.
     */
    protected final Runnable mReplayRunnable = () -> {
        setVideo(mVideo, mPlayableResource, mMode, mPosition, false, false);
        start();
    };
    protected final long mSeekPlayerOffsetLiveTv;
    protected final long mSeekPlayerOffsetVod;
    /**
     * Fans events out to every registered callback. A call from another thread reposts itself to
     * the main thread, so listeners only ever run on the main thread.
     */
    protected final MinervaPlayerCallback mListener = new MinervaPlayerCallback() {

        @Override
        public void onError(final int what, final int extra) {
            if (isInBackground()) {
                // Reposts through mListener so the whole loop below runs on the main thread with
                // the same arguments.
                mainHandler.post(() -> mListener.onError(what, extra));
                return;
            }

            for (MinervaPlayerCallback l : mListeners) {
                l.onError(what, extra);
            }
        }

        @Override
        public void onInfo(final int what, final int arg1, final int arg2) {
            if (isInBackground()) {
                mainHandler.post(() -> mListener.onInfo(what, arg1, arg2));
                return;
            }

            for (MinervaPlayerCallback l : mListeners) {
                l.onInfo(what, arg1, arg2);
            }
        }

        @Override
        public void onPlayComplete() {
            if (isInBackground()) {
                mainHandler.post(this::onPlayComplete);
                return;
            }

            for (MinervaPlayerCallback l : mListeners) {
                l.onPlayComplete();
            }
        }
    };
    protected final long mRestartTvLatencyMillis;
    /**
     * Gap between the player duration and the live position, taken at each seek in restart mode.
     * getSeekToRestartTvCorrection adds it and getCurrentPosition subtracts it, so positions stay
     * relative to the programme.
     */
    protected long restartStreamOffset;
    /**
     * Guards against posting startDelayedRunnable twice; cleared by startImmediate and
     * cancelPlaybackRequest.
     */
    private boolean isDelayedStartScheduled;
    private Stopwatch tuneInWatch;
    // Play Watch
    private Stopwatch mPlayWatch;
    private String mPlayWatchPrefix;
    /**
     * Kept as one instance so cancelPlaybackRequest can remove exactly what start posted.
     */
    protected final Runnable startDelayedRunnable = this::startImmediate;
    /**
     * Set by event code 8 and cleared by closePlayerStream. Play-time ticks restart on unpause
     * only while it is set.
     */
    private boolean mIsPrepared;
    /**
     * Playable copy of the details, made by setDetailsObject. For LIVE programmes it is the
     * channel.
     */
    private Playable playbackCopy;
    protected long lastUserActivityTime;
    /**
     * In milliseconds; zero or a negative value turns off the expiry checks in resume and seekTo.
     */
    private final long mPlayerSessionTimeout;
    protected boolean paused;
    // Retry playback - react on error states
    protected int retryPlaybackCounter = 0;
    public static final int RETRY_PLAYBACK_COUNTER_MAX = 3;
    /**
     * When set, setBookmark(long) stores nothing.
     */
    private boolean ignoreBookmark = false;
    /*
     * Used for emulation Tune-In delay
     */
    private final long mTuneInDelayMillis;
    /**
     * Subtitle track index, where 0 means subtitles off and real tracks start at 1, matching
     * getSubtitleOptions.
     */
    protected int currentTrackIndex = 0;

    /**
     * Reads all settings once, so later changes to preferences or resources do not reach an
     * existing player.
     */
    protected SharedPlayer(Context context) {
        if (context.getApplicationContext() != null) { // to prevent WindowLeaked: Activity
            context = context.getApplicationContext();
        }

        mContext = context;
        mCcEnabled = isCCEnabled(mContext);
        Resources rs = context.getResources();
        allowPlaybackSpeed = rs.getBoolean(R.bool.setting_player_allow_playback_speed);
        configUseThumbs = ConfigSeekForwardRewind.useThumbnails();
        playerAnalyticsSupported = PlayerAnalyticsSettingsStore.arePlayerAnalyticsSupported(context);
        mPlayerSessionTimeout = TimeUnit.SECONDS.toMillis(PreferenceSetting.PLAYER_SESSION_TIMEOUT.getValueAsInt(context));
        mRetryDelayMaxMillis = rs.getInteger(R.integer.player_retry_delay_max_millis);
        mTuneInDelayMillis = PreferenceSetting.PLAYER_CHANNEL_ZAPPING_DELAY_MILLIS.getValueAsInt(context);
        mSeekPlayerOffsetLiveTv = PreferenceSetting.PLAYER_SEEK_OFFSET_MILLIS_LIVE_TV.getValueAsInt(context);
        mSeekPlayerOffsetVod = PreferenceSetting.PLAYER_SEEK_OFFSET_MILLIS_VOD.getValueAsInt(context);
        mRestartTvLatencyMillis = PreferenceSetting.PLAYER_SEEK_LATENCY_MILLIS_RESTART_TV.getValueAsInt(context);
    }

    @Override
    public void setVideoAspectRatio(float aspectRatio) {
        mVideoAspectRatio = aspectRatio;
    }

    @Override
    public boolean canStopVideoOnActivityStop() {
        // Only above API 23 may the video be stopped when the activity stops.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * The order matters: a pending start and replay are cancelled first, so nothing restarts the
     * stream after it is closed. The content is moved to the previous-content fields and all
     * per-request state is cleared.
     */
    protected void stopVideo() {
        ItvLog.d(TAG, "stopVideo() " + mPlayerVideoUrl);

        cancelPlaybackRequest();
        setPlayerListenerEnabled(false);
        mainHandler.removeCallbacks(mReplayRunnable);

        if (isActive()) {
            // Code 7 is sent before the stream closes, and only while the player is active.
            notifyListener(7); // end session
            closePlayerStream();
        }

        // The stream is released to tracking only when concurrency was checked for this resource;
        // a failure is logged and stopping continues.
        if (mPlayableResource instanceof PRMManager.PRMContentSource && ((PRMManager.PRMContentSource) mPlayableResource).isConcurrencyChecked) {
            try {
                TrackingDataManager.getInstance().releaseStream();
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "TrackingDataManager releaseStream() failed", e);
            }
        }

        if (mTrackingHandler != null) {
            stopBookmarkTracking();
            // A zero bookmark leaves mPosition unchanged, because setBookmarkPosition forwards
            // only positive values.
            mTrackingHandler.setBookmarkPosition(0); // stop tracking
        }

        mOldVideo = mVideo;
        mOldMode = mMode;
        mVideo = null;
        mRequestedVideoUrl = null;
        mPlayerVideoUrl = null;
        mPlayableResource = null;
        isPrefLanguageSelectionPassed = false;
        textTracksCount = 0;
        mErrorOccurred = false;
        mSeekData = null;
        mPauseTimestamp = 0;
        mIsRetryingPlayback = false; // reset playback retry mode

        // Dropping the surface makes the subclass attach a new one on the next start.
        if (mSurfaceView != null) {
            mSurface = null;
            mIsSurfaceSet = false;
            // Setting the visibility is needed to force the surface to be recreated on some models
            mSurfaceView.setVisibility(View.INVISIBLE);
            mSurfaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to the requested URL when the player has not started yet, so the restore always
     * has a URL. It also keeps the pause state, so event code 3 after the replay pauses again.
     */
    protected void savePlaybackData() {
        mSavedPlayableResource = mPlayableResource;
        mSavedPlayerVideoUrl = mPlayerVideoUrl != null ? mPlayerVideoUrl : mRequestedVideoUrl;
        mSavedVideo = mVideo;
        mSavedMode = mMode;
        savedIsPrefLanguageSelectionPassed = isPrefLanguageSelectionPassed;
        savedTextTracksCount = textTracksCount;
        setInPausedState(isPaused());
    }

    /**
     * Requires mVideo to be a Playable; otherwise the cast throws.
     */
    public void setPlayablePositionForSmartHighlights() {
        Playable playable = (Playable) mVideo;
        playable.setPosition(0);
    }

    /**
     * mPlayerVideoUrl stays null, so the next start opens the stream instead of reporting that it
     * is already playing.
     */
    protected void restoreSavedPlaybackData() {
        mVideo = mSavedVideo;
        mRequestedVideoUrl = mSavedPlayerVideoUrl;
        mPlayerVideoUrl = null;
        mPlayableResource = mSavedPlayableResource;
        mMode = mSavedMode;
        isPrefLanguageSelectionPassed = savedIsPrefLanguageSelectionPassed;
        textTracksCount = savedTextTracksCount;
    }

    /**
     * Closes the current player stream.
     */
    protected void closePlayerStream() {
        // Subclasses extend this; the base only drops the prepared flag and stops the play-time
        // tick chain.
        mIsPrepared = false;
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public Activity getActivity() {
        return mActivity != null ? mActivity.get() : null;
    }

    protected void ensureSession() {
        // Subscribes again on each call, so every arrival reruns mSessionCallback and refreshes
        // the managers.
        ItvSession.getInstance().home().subscribe(mSessionCallback);
    }

    @Override
    public long getTuneInPosition() {
        return tuneInPosition;
    }

    /**
     * Removes a pending tick first so only one chain runs. Ticking starts only while the player is
     * active and not paused, seeded with the current position.
     */
    protected void startBookmarkTracking() {
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
            if (isActive() && !isPaused()) {
                mTrackingHandler.setBookmarkPosition(getCurrentPosition());
                mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_TRACK_POSITION, TrackingHandler.TICK_PERIOD);
            }
        }
    }

    protected void stopBookmarkTracking() {
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
        }
    }

    /**
     * Find the DiffTime between CurrentPlayerTime and CurrentPlaybackTime.
     *
     * @return The DiffTime between CurrentPlayerTime and CurrentPlaybackTime.
     */
    protected long getPlayerDurationAndLiveTvPositionDiff() {
        long duration = getPlayerDuration();
        long playbackTime = getLiveTVPosition();
        return duration > playbackTime ? (duration - playbackTime) : 0;
    }

    /**
     * For example, with a player duration of 3,600,000 ms and a live position of 3,000,000 ms the
     * offset is 600,000 ms, so seeking to 60,000 ms asks the player for 660,000 ms.
     */
    protected long getSeekToRestartTvCorrection(long position) {
        if (isRestartTvStream()) {
            restartStreamOffset = getPlayerDurationAndLiveTvPositionDiff();
            return position + restartStreamOffset;
        }

        return position;
    }

    @Override
    public long getBufferedPosition() {
        if (isRestartTvStream() || isLiveTv()) {
            return getLiveTVPosition();
        }

        return getPlayerBufferedPosition();
    }

    protected long getPlayerBufferedPosition() {
        return DEFAULT_POSITION;
    }

    @Override
    public long getCurrentPosition() {
        if (mIsRetryingPlayback) {
            return mPosition;
        }

        if (isLiveTv()) {
            return getLiveTVPosition();
        }

        return isRestartTvStream() ? getPlayerCurrentPosition() - restartStreamOffset
                : getPlayerCurrentPosition();
    }

    /**
     * Current playback position in seconds
     *
     * @return current position in seconds
     */
    public int getPositionSeconds() {
        // Truncates, so 59,999 ms gives 59.
        return (int) TimeUnit.MILLISECONDS.toSeconds(getCurrentPosition());
    }

    protected abstract long getPlayerCurrentPosition();

    @Override
    public long getDuration() {
        long duration;
        if (isLiveTv()) {
            duration = getVideoDetailsDuration();
        } else {
            duration = getPlayerDuration();

            if (PlaybackUtils.isRealTvProgram(videoDetails)) {
                TvProgram schedule = (TvProgram) videoDetails;

                if (videoDetails instanceof SingleRecording) {
                    schedule = ((SingleRecording) videoDetails).getSchedule();
                }

                // Pad values come in seconds and are turned into milliseconds; a missing resource
                // counts as no padding.
                long padin = mPlayableResource != null ? mPlayableResource.getPadin() * 1000 : 0;
                long padout = mPlayableResource != null ? mPlayableResource.getPadout() * 1000 : 0;
                long start = schedule.getStartDateTime();
                long end = schedule.getEndDateTime();
                long now = System.currentTimeMillis();
                // && binds tighter than ||, so this is the padded window or an unterminated stream
                // that is not a recording.
                if ((now >= start - padin && now < end + padout)
                        || isUnterminatedStream() && !isRecording()) {
                    int scheduleDuration = schedule.getDuration();
                    return TimeUnit.SECONDS.toMillis(scheduleDuration) + padin + padout;
                }
            }
        }

        return duration;
    }

    protected boolean isUnterminatedStream() {
        return isRestartTvStream() || isLiveTv();
    }

    /**
     * A recording is measured by its schedule; details that are not a real TV programme give 0.
     */
    protected long getVideoDetailsDuration() {
        if (PlaybackUtils.isRealTvProgram(videoDetails)) {
            TvProgram schedule = (TvProgram) videoDetails;
            if (videoDetails instanceof SingleRecording) {
                schedule = ((SingleRecording) videoDetails).getSchedule();
            }
            return TimeUnit.SECONDS.toMillis(schedule.getDuration());
        }
        return 0;
    }

    /**
     * remaining time in seconds
     *
     * @return remaining time in seconds
     */
    public int getRemainingTimeSeconds() {
        // Goes negative if the position passes the duration.
        return (int) TimeUnit.MILLISECONDS.toSeconds(getDuration() - getCurrentPosition());
    }

    @Override
    public final void resume() {
        if (isActive()) {
            setInPausedState(false);
            if (isPlayerSessionExpired()) {
                setIsPlayerSessionTimeoutResume(true);
                setPaused(false);
                setPosition(getCurrentPosition());
                retryPlayback(0);
            } else {
                doResume();
            }
        }
    }

    protected abstract void doResume();

    @Override
    public final void seekTo(long msec) {
        if (isActive()) {
            playWatch("SEEK_TO_" + msec);
            final long finalMsec = getSeekToRestartTvCorrection(msec);

            if (mVideo instanceof Playable) {
                ((Playable) mVideo).setPosition((int) finalMsec / 1000);
            }

            if (isPlayerSessionExpired()) {
                setIsPlayerSessionTimeoutResume(true);
                setPosition(finalMsec);
                retryPlayback(0);
            } else {
                doSeekTo(finalMsec);
            }
        }
    }

    protected abstract void doSeekTo(long msec);

    @Override
    public void stopPlayback(boolean onPause) {
        if (isActive()) {
            setPosition(getBookmarkPosition());
            if (mPosition != 0 && !onPause) {
                setBookmark(mPosition);
            }
        }
        stopVideo();
    }

    /**
     * Milliseconds in the field, whole seconds in the Playable; 90,500 ms gives 90 s.
     */
    protected void setPosition(long offset) {
        mPosition = offset;
        if (mVideo instanceof Playable) {
            ((Playable) mVideo).setPosition((int) (offset / 1000));
        }
    }

    /**
     * Without a connection a positive delay is raised to at least mRetryDelayMaxMillis. Codes 14
     * and 0 are sent before retry mode is set. The snapshot taken around closePlayerStream keeps
     * content, URL, mode and resource whatever the subclass's close clears.
     */
    protected void retryPlayback(long delayMillis) {
        if (!SharedUtils.isConnectedOrConnectingToInternet(mContext) && delayMillis > 0) {
            delayMillis = Math.max(delayMillis, mRetryDelayMaxMillis);
        }

        notifyListener(14); // end session
        notifyListener(0); // prepare session
        mIsRetryingPlayback = true; // set retry mode

        updateBookmark();
        // A paused stream restarts its pause clock now and keeps the paused state, so the replay
        // returns paused.
        if (mPauseTimestamp > 0) {
            mPauseTimestamp = System.currentTimeMillis();
            setInPausedState(true);
        }

        savePlaybackData();
        closePlayerStream();
        restoreSavedPlaybackData();
        mainHandler.postDelayed(mReplayRunnable, delayMillis);
    }

    /**
     * Retries playback with a growing delay, at most RETRY_PLAYBACK_COUNTER_MAX times and only while connected
     * @return whether a retry was scheduled
     */
    protected boolean retryPlayback() {
        if (retryPlaybackCounter < RETRY_PLAYBACK_COUNTER_MAX && SharedUtils.isConnectedToInternet(mContext)) {
            retryPlaybackCounter++;
            ItvLog.d(TAG, "Retry playback - " + retryPlaybackCounter + ".");
            retryPlayback(Math.min(retryPlaybackCounter * 1000L, mRetryDelayMaxMillis));
            return true;
        }
        return false;
    }

    @Override
    public void updateBookmark() {
        if (isActive()) {
            long currentPosition = getBookmarkPosition();
            if (currentPosition != 0 && currentPosition != mPosition) {
                setPosition(currentPosition);
                setBookmark(mPosition);
            }
        }
    }

    /**
     * With a 300 s timeout, a pause started at time T has expired from T + 300,001 ms. An unset
     * timestamp or a non-positive timeout never expires.
     */
    private boolean isPlayerSessionExpired() {
        if (mPauseTimestamp <= 0) {
            ItvLog.d(TAG, "isPlayerSessionExpired(): false. Player is not paused.");
            return false;
        }
        final boolean expired = mPlayerSessionTimeout > 0 && System.currentTimeMillis() > mPauseTimestamp + mPlayerSessionTimeout;
        return expired;
    }

    /**
     * Position within the current TV program, including the pad-in
     *
     * @return position in milliseconds, or -1 if the details are not a real TV program
     */
    private int getLiveTVPosition() {
        int playbackTime = -1;

        if (PlaybackUtils.isRealTvProgram(videoDetails)) {
            long padin = mPlayableResource != null ? mPlayableResource.getPadin() * 1000 : 0;
            TvProgram schedule = (TvProgram) videoDetails;
            playbackTime = (int) Math.max(0,
                    System.currentTimeMillis() - schedule.getStartDateTime() + padin);
        }

        return playbackTime;
    }

    /**
     * Returns current playback time.
     * For TvChannel - current system time, for TvProgram - start time + playback offset, Playable - offset from the beginning.
     *
     * @return epoch time in milliseconds or position in milliseconds from the beginning of the movie
     */
    public long getCurrentPlaybackTimeMillis() {
        Playable playbackCopy = getPlaybackCopy();

        if (PlaybackUtils.isRealTvProgram(playbackCopy)) {
            TvProgram playbackProgram = (TvProgram) playbackCopy;
            return playbackProgram.getStartDateTime() + getCurrentPosition();
        } else if (playbackCopy instanceof TvChannel) {
            return System.currentTimeMillis();
        } else if (playbackCopy != null && playbackCopy.getType() == ItvObjectType.TV_CHANNEL) {
            return System.currentTimeMillis();
        }

        return getCurrentPosition();
    }

    @Override
    public int getSelectedSubtitleTrack() {
        return currentTrackIndex;
    }

    @Override
    public void setSelectedSubtitleTrack(Track track) {
        // Uses the track's array index, which for subtitles already counts from 1. The choice is
        // saved as the user's preference.
        this.onSubtitlesSelected(track.getArrIndex(), false);
    }

    @Override
    public void setSelectedAudioTrack(Track track) {
        this.onSelectedAudioTrack(track.getArrIndex());
    }

    /**
     * Reads the stored setting, false when none has been stored.
     */
    public static boolean isCCEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(IS_SHOW_TEXT_ENABLED, false);
    }

    @Override
    public void checkPreferredLanguages() {
        String[] subtitleTracks = getSubtitleTracks();
        int newTextTracksCount = subtitleTracks != null ? subtitleTracks.length : 0;
        if (newTextTracksCount != textTracksCount) {
            ItvLog.d(TAG, "checkPreferredLanguages reset isPrefLanguageSelectionPassed to set subtitles again");
            isPrefLanguageSelectionPassed = false;
            textTracksCount = newTextTracksCount;
        }
        if (!isPrefLanguageSelectionPassed) {
            selectPreferredLanguage();
        }
    }

    /**
     * Needs mManagers from the session. Each preference array is read at positions 0 and 1, so it
     * must hold two entries. The primary audio language wins and keeps captions. When only the
     * secondary or the first audio track is usable, subtitles are chosen in a language other than
     * the audio.
     */
    private void selectPreferredLanguage() {
        currentTrackIndex = 0;
        String[] audioTracks = getAudioTracks();
        String[] priority = mManagers.sessionData.getPreferredAudio();
        // When the tracks use two-letter codes, the preferences are converted with
        // TrackUtils.convertToLanguageCode before matching.
        if (TrackUtils.tracksHaveTwoSymbolCodes(audioTracks) && priority != null) {
            priority = TrackUtils.convertToLanguageCode(priority);
        }
        String[] textTracks = getSubtitleTracks();
        String[] textPriority = mManagers.sessionData.getPreferredSubtitles();
        if (TrackUtils.tracksHaveTwoSymbolCodes(textTracks) && textPriority != null) {
            textPriority = TrackUtils.convertToLanguageCode(textPriority);
        }

        boolean isSystemCCEnabled = isSystemCCEnabled(mContext);
        // contains, not getBoolean: once the user has stored any choice, the app setting wins over
        // the system captioning setting.
        boolean isCCAppEnabled = getSharedPreferences(mContext).contains(IS_SHOW_TEXT_ENABLED);

        int primaryAudioTrackIndex = TrackUtils.getPreferredTrackIndex(audioTracks, priority != null ? priority[0] : null);
        int secondaryAudioTrackIndex = TrackUtils.getPreferredTrackIndex(audioTracks, priority != null ? priority[1] : null);
        boolean isAudioSelected = getSelectedAudioTrack() == primaryAudioTrackIndex;
        boolean isSecondaryAudioSelected = getSelectedAudioTrack() == secondaryAudioTrackIndex;
        if (isAudioSelected || primaryAudioTrackIndex != -1) {
            if (!isAudioSelected) {
                onSelectedAudioTrack(primaryAudioTrackIndex);
            }

            // With a stored app choice that is on, or failing that with system captions on, the
            // first CC track is loaded; otherwise subtitles are switched off without saving.
            if (isCCAppEnabled) {
                if (isCcEnabled()) {
                    loadFirstCC(textTracks);
                } else {
                    setCcEnabled(false, true);
                }
            } else if (isSystemCCEnabled) {
                loadFirstCC(textTracks);
            } else {
                setCcEnabled(false, true);
            }
        } else {
            // Falls back to the secondary audio language when it exists and is not already
            // selected.
            if (!isSecondaryAudioSelected && secondaryAudioTrackIndex != -1) {
                onSelectedAudioTrack(secondaryAudioTrackIndex);
                isSecondaryAudioSelected = true;
            }

            if (isCCAppEnabled) {
                if (isCcEnabled()) {
                    // When no secondary audio was found the first audio track is used, so at least
                    // one audio track must exist.
                    selectSubtitles(
                            isSecondaryAudioSelected ? audioTracks[secondaryAudioTrackIndex] : audioTracks[0],
                            textTracks, textPriority);
                } else {
                    setCcEnabled(false, true);
                }
            } else if (isSystemCCEnabled) {
                selectSubtitles(
                        isSecondaryAudioSelected ? audioTracks[secondaryAudioTrackIndex] : audioTracks[0],
                        textTracks, textPriority
                );
            } else {
                setCcEnabled(false, true);
            }
        }
        // Set whatever branch ran, so later code 2 events skip the selection until the track count
        // changes.
        isPrefLanguageSelectionPassed = true;
    }

    /**
     * Reads the system captioning setting through CaptioningManager; before KitKat it is always
     * false.
     */
    public boolean isSystemCCEnabled(Context context) {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager =
                    (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            enabled = captioningManager.isEnabled();
        }
        return enabled;
    }

    /**
     * Index i + 1 because 0 means off. Tracks ["en", "cc1"] select index 2; with no CC track
     * nothing changes.
     */
    private void loadFirstCC(String[] textTracks) {
        for (int i = 0; i < textTracks.length; i++) {
            boolean isCC = isCc(textTracks[i]);
            if (isCC) {
                onSubtitlesSelected(i + 1, true);
                break;
            }
        }
    }

    /**
     * Tries the primary subtitle language, then the secondary, skipping either when it matches the
     * audio language, and then falls back to CC tracks. For audio "de", tracks ["de", "en"] and
     * preferences ["de", "en"], primary "de" equals the audio, so "en" is selected as index 2.
     */
    private void selectSubtitles(String audioTrack, String[] textTracks, String[] textPriority) {
        int primaryTextTrackIndex = TrackUtils.getPreferredTrackIndex(textTracks, textPriority != null ? textPriority[0] : null);
        int secondaryTextTrackIndex = TrackUtils.getPreferredTrackIndex(textTracks, textPriority != null ? textPriority[1] : null);

        if (primaryTextTrackIndex != -1) {
            if (!isTheSameLanguage(audioTrack, textTracks[primaryTextTrackIndex])) {
                onSubtitlesSelected(primaryTextTrackIndex + 1, true);
            } else {
                selectSecondarySubtitles(secondaryTextTrackIndex, audioTrack, textTracks);
            }
        } else {
            selectSecondarySubtitles(secondaryTextTrackIndex, audioTrack, textTracks);
        }
    }

    private void selectSecondarySubtitles(int secondaryTextTrackIndex, String audioTrack,
                                          String[] textTracks) {
        if (secondaryTextTrackIndex != -1) {
            if (!isTheSameLanguage(audioTrack, textTracks[secondaryTextTrackIndex])) {
                onSubtitlesSelected(secondaryTextTrackIndex + 1, true);
            } else {
                // The secondary matches the audio too, so only closed captions remain.
                loadCC(textTracks);
            }
        } else {
            loadCC(textTracks);
        }
    }

    /**
     * Compares only the part before the first dash. When the lengths differ, three-letter codes
     * are mapped through Track.ISO3_TO_LANGUAGE_MAP, and an unmapped code is kept as it is.
     */
    private boolean isTheSameLanguage(String audioTrack, String textTrack) {
        String audioLang = getSelectedLanguage(audioTrack);
        String textLang = getSelectedLanguage(textTrack);

        if (audioLang.length() != textLang.length()) {
            String audioConverted = audioLang.length() == 3 ? Track.ISO3_TO_LANGUAGE_MAP.get(audioLang) : null;
            String textConverted = textLang.length() == 3 ? Track.ISO3_TO_LANGUAGE_MAP.get(textLang) : null;
            audioLang = audioConverted != null ? audioConverted : audioLang;
            textLang = textConverted != null ? textConverted : textLang;
        }

        return audioLang.equals(textLang);
    }

    /**
     * "en-US" gives "en"; a tag without a dash is returned whole.
     */
    protected String getSelectedLanguage(String track) {
        return track.split("-")[0];
    }

    /**
     * Loads the first CC track if one exists; otherwise switches subtitles off without saving.
     */
    private void loadCC(String[] textTracks) {
        boolean found = false;
        for (String textTrack : textTracks) {
            boolean isCC = isCc(textTrack);
            if (isCC) {
                found = true;
                break;
            }
        }

        if (found) {
            loadFirstCC(textTracks);
        } else {
            setCcEnabled(false, true);
        }
    }

    protected static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Case-sensitive prefix test, so "cc1" matches and "CC1" does not.
     */
    protected boolean isCc(String tag) {
        return tag != null && tag.startsWith("cc");
    }

    @Override
    public Track[] getSubtitleOptions() {
        String[] textCodes = getSubtitleTracks();
        if (textCodes.length == 0) {
            return new Track[0];
        }

        Track[] tracks = new Track[textCodes.length + 1];

        // Add Subtitle off track
        String subtitleOffTitle = getActivity().getString(R.string.subtitles_off);
        tracks[0] = new Track(subtitleOffTitle, subtitleOffTitle, R.string.subtitles_off, (byte) 0, 0);

        Track[] srcTracks = createTracks(textCodes, false);
        System.arraycopy(srcTracks, 0, tracks, 1, srcTracks.length);

        return tracks;
    }

    /**
     * Audio tracks are indexed from 0 and subtitle tracks from 1, so both line up with the indexes
     * the track-selection methods expect.
     */
    private Track[] createTracks(String[] codes, boolean isAudio) {
        codes = minifyNames(codes);

        Track[] tracks = new Track[codes.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new Track(codes[i], codes[i], -1, (byte) -1, isAudio ? i : i + 1);
        }

        Track.setUniqueFlagToTracks(tracks);

        return tracks;
    }

    /**
     * Joins the language part with the part at index. If index is past the end, only the language
     * part is returned.
     */
    private String getTrackName(String[] data, int index) {
        if (data.length > 0) {
            if (index < data.length) {
                return data[0] + '-' + data[index];
            } else {
                return data[0];
            }
        } else {
            return "";
        }
    }

    /**
     * Shortens tags that share parts after the language. "en-x-main" and "en-x-desc" match at part
     * 1, so j reaches 2 and they become "en-main" and "en-desc". Part 0 is never compared, and a
     * later pair can overwrite an earlier renaming. The input is copied before any change.
     */
    private String[] minifyNames(String[] codes) {
        String[] result = null;

        for (int first = 0; first < codes.length; first++) {
            for (int second = first + 1; second < codes.length; second++) {
                String[] arr1 = codes[first].split("-");
                String[] arr2 = codes[second].split("-");
                int j = 1;
                while (j < arr1.length && j < arr2.length &&
                        arr1[j].equals(arr2[j])) {
                    j++;
                }
                if (j > 1) {
                    if (result == null) {
                        result = Arrays.copyOf(codes, codes.length);
                    }

                    result[first] = getTrackName(arr1, j);
                    result[second] = getTrackName(arr2, j);
                }
            }
        }

        return result != null ? result : codes;
    }

    /**
     * Sorted by priority, highest first; the sort is stable, so equal priorities keep their track
     * order.
     */
    @Override
    public Track[] getAudioOptions() {
        String[] audioCodes = getAudioTracks();

        Track[] audioTracks = createTracks(audioCodes, true);

        Arrays.sort(audioTracks, (track1, track2) -> track2.getPriority() - track1.getPriority());

        return audioTracks;
    }

    @Override
    public void setVideo(CommonInfo video, final PlayableResource playableResource, PlayMode mode, long offset, boolean immediate, boolean force) {
        mainHandler.removeCallbacks(mReplayRunnable);

        setProtocolData(video, playableResource);
        PlayableResource resource = PlaybackUtils.getPlaybackResource(video, mode, playableResource);
        if (resource != null) {
            if (!mIsRetryingPlayback) {
                isSameChannel = isSameChannel(video, mVideo);
            }

            if (setVideoUrlInternal(video, resource, mode, offset, immediate, force)) {
                ItvFusionApp.getInstance().setSelectedMovie(video);
            }

            mVideo = video;
            reportStreamingAsset();
            setDetailsObject(mVideo);
        } else {
            onError(0, 0);
        }
    }

    /**
     * For an encrypted smart highlight, the object's license URL is copied into the resource only
     * when the resource has none.
     */
    private void setProtocolData(CommonInfo video, PlayableResource playableResource) {
        if (video instanceof ItvSmartHighlightObject && playableResource != null) {
            Object licenseUrl = ((ItvSmartHighlightObject) video).getProtocolData("PROTOCOL_DATA_LICENSE_URL");
            Object playableLicenseUrl = playableResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL");
            if (((ItvSmartHighlightObject) video).isEncrypted() && playableLicenseUrl == null && licenseUrl != null) {
                // in case of edge does not return the data
                playableResource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", licenseUrl);
            }
        }
    }

    public final Playable getPlaybackCopy() {
        return playbackCopy;
    }

    /**
     * Returns false only when there is no playback URL, after reporting an error. A new URL, a
     * previous error or force restarts the tune-in stopwatch, sends code 0 and unpauses; with
     * immediate the current stream is stopped first. Mode, position, resource and the requested
     * URL are stored either way.
     */
    protected boolean setVideoUrlInternal(CommonInfo video, PlayableResource playableResource, PlayMode mode, long offset, boolean immediate, boolean force) {
        // Drops the previous error lookup so its callback cannot stop the video being set now.
        if (errDetail != null) {
            errDetail.unsubscribe(errCallback);
            errDetail.cancel();
            errDetail = null;
            errCallback = null;
        }

        ensureSession();

        // support for multi-track
        isPrefLanguageSelectionPassed = false;
        textTracksCount = 0;
        mErrorDetail = null;
        mIsFirstErrorOccurred = false;

        if (playableResource == null || TextUtils.isEmpty(playableResource.getPlaybackUrl())) {
            onError(0, 0);
            return false;
        }
        boolean isNewUrl = PlaybackUtils.isNewPlaybackUrl(playableResource.getPlaybackUrl(), mode, offset, PadinPadoutHelper.getDefaultStartTime(playableResource) * 1000, mPlayerVideoUrl, mMode);

        // Outside retry mode a new or forced request starts with a fresh retry budget; during a
        // retry the counter keeps climbing.
        if ((isNewUrl || force) && !mIsRetryingPlayback) {
            retryPlaybackCounter = 0;
        }
        if (isNewUrl || mErrorOccurred || force) {
            mErrorOccurred = false;
            if (immediate) {
                stopPlayback(false);
            }

            mPlayWatchPrefix = "TUNE_IN_" + mode;
            tuneInWatch = Stopwatch.start(mPlayWatchPrefix);
            playWatch("setVideoUrlInternal");
            notifyListener(0);
            setPaused(false);
        }
        mMode = mode;
        setPosition(offset);
        mPlayableResource = playableResource;
        mIsEncrypted = playableResource.isEncrypted();
        mProtocol = playableResource.getPlayableProtocol();
        mRequestedVideoUrl = playableResource.getPlaybackUrl();
        // Offline assets play the downloaded file instead of the resource URL.
        if (isOfflineVideo(video)) {
            mRequestedVideoUrl = ((OfflineAssetObject) video).getDownloadedFilePathFallback();
        }
        if (mRequestedVideoUrl != null && !mRequestedVideoUrl.equals(mLastPlabackUrl)) {
            mLastPlabackUrl = mRequestedVideoUrl;
            resetAnalytics();
        }
        return true;
    }

    /**
     * Checks whether both items belong to the same channel.
     *
     * @param newVideo new content
     * @param oldVideo current content
     * @return boolean
     */
    public boolean isSameChannel(CommonInfo newVideo, CommonInfo oldVideo) {
        final TvChannel newChannel = TvChannel.getChannel(newVideo);
        final TvChannel oldChannel = TvChannel.getChannel(oldVideo);
        return (newChannel != null && oldChannel != null && newChannel.getChannelId() == oldChannel.getChannelId());
    }

    @Override
    public void addPlayerListener(MinervaPlayerCallback l) {
        mListeners.add(l);
    }

    @Override
    public void removePlayerListener(MinervaPlayerCallback l) {
        mListeners.remove(l);
    }

    @Override
    public PlayMode getMode() {
        return mMode;
    }

    @Override
    public PlayMode getPreviousMode() {
        return mOldMode;
    }

    @Override
    public CommonInfo getCurrentContent() {
        return mVideo;
    }

    @Override
    public CommonInfo getPreviousContent() {
        return mOldVideo;
    }

    @Override
    public void setCcEnabled(boolean enabled, boolean skipSave) {
        ItvLog.d(TAG, "setCcEnabled(): " + enabled);
        if (!mCcEnabled) {
            currentTrackIndex = 0;
        }
        mCcEnabled = enabled;
        if (!skipSave) {
            saveCcStateToSharedPrefs(enabled);
        }
    }

    @Override
    public boolean isCcEnabled() {
        return mCcEnabled;
    }

    @Override
    public boolean isSeekEnabled() {
        return mMode != PlayMode.LIVE || PlaybackUtils.hasRestartTv(getCurrentContent());
    }

    private void saveCcStateToSharedPrefs(boolean enabled) {
        getSharedPreferences(mContext).edit().putBoolean(
                IS_SHOW_TEXT_ENABLED, enabled).apply();
    }

    /**
     * Play-time ticks are restarted only for a prepared stream that is playing. The pause time is
     * recorded once at the first pause and kept through repeated calls. It is cleared only when
     * neither paused nor isInPausedState is set, so resume clears isInPausedState before calling
     * this.
     */
    protected void setPaused(boolean isPaused) {
        if (isPaused != this.paused) {
            this.paused = isPaused;
            // Play time is counted only while a prepared stream plays.
            if (mTrackingHandler != null) {
                mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
                if (!isPaused && mIsPrepared) {
                    mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
                }
            }
        }
        if (isPaused || isInPausedState) {
            if (mPauseTimestamp == 0) {
                mPauseTimestamp = System.currentTimeMillis();
            }
        } else {
            mPauseTimestamp = 0;
        }
    }

    protected void setInPausedState(boolean isPausedState) {
        this.isInPausedState = isPausedState;
    }

    /**
     * Handles the first playback error: saves the bookmark, resolves the error details
     * and then stops the video.
     *
     * @param what  error code
     * @param extra extra error code
     */
    protected void onError(final int what, final int extra) {
        if (mIsFirstErrorOccurred) {
            return; // ignore
        }
        mIsFirstErrorOccurred = true;

        ItvLog.e(TAG, "onError()", new RuntimeException("what: " + what + ", extra: " + extra));

        long currentPosition = getBookmarkPosition();
        if (currentPosition != 0) {
            setBookmark(currentPosition);
        }
        // Cleared before the new lookup, so no earlier promise stays referenced.
        errDetail = null;
        if (mPlayableResource instanceof PRMManager.PRMContentSource && !isOfflineVideo(mVideo)) {
            PRMManager.PRMContentSource source = (PRMManager.PRMContentSource) mPlayableResource;

            source.markForError(what);

            CommonInfo video = getPlayingAsset();
            if (video instanceof Playable && source.isPRMLicenseServer()) {
                errDetail = source.getErrorReason((Playable) video);
            }
        }

        if (errDetail == null) {
            errDetail = Promise.forValue(null);
        }

        errCallback = new Promise.AbstractCallback<Void>() {
            private void resetErrPromise() {
                // Cleared before stopping, so a later request does not cancel a promise that has
                // already finished.
                errDetail = null;
                errCallback = null;
            }

            @Override
            protected void onArrival(Void result) {
                resetErrPromise();
                stopVideoOnError(mPlayableResource, mMode, what, extra, null);
            }

            @Override
            protected void onError(Exception error) {
                resetErrPromise();
                // Kept for getErrorDetails; the stop proceeds as on success.
                mErrorDetail = error;
                stopVideoOnError(mPlayableResource, mMode, what, extra, error);
            }
        };
        errDetail.subscribe(errCallback);
    }

    /**
     * Listeners hear about the error only after stopVideo has cleared the state, and the player is
     * released last.
     */
    protected void stopVideoOnError(PlayableResource streamingResource, PlayMode mode, int what, int extra, Exception error) {
        stopVideo();
        mListener.onError(what, extra);
        uninitPlayer();
    }

    public boolean isOfflineVideo(CommonInfo video) {
        return video instanceof OfflineAssetObject;
    }

    public boolean isCurrentVideoOffline() {
        return isOfflineVideo(mVideo);
    }

    protected void onVideoSizeChanged(int width, int height) {
        notifyListener(4, width, height);
    }

    protected boolean isPrepared() {
        return mIsPrepared && isActive();
    }

    /**
     * Both overloads move the event onto the main thread before handling it.
     */
    protected final void notifyListener(final int what) {
        notifyListener(what, 0, 0);
    }

    protected final void notifyListener(final int what, final int arg1, final int arg2) {
        if (isInBackground()) {
            mainHandler.post(() -> notifyListenerOnMainThread(what, arg1, arg2));
        } else {
            notifyListenerOnMainThread(what, arg1, arg2);
        }
    }

    protected void notifyListenerOnMainThread(int what, int arg1, int arg2) {
        // Codes 3 and 10 end retry mode before the forwarding check, so those events reach
        // listeners while earlier events from the retry do not.
        switch (what) {
            case 3:
            case 10:
                mIsRetryingPlayback = false;
                break;
            default:
                break;
        }

        if (isResumedStream()) {
            mListener.onInfo(what, arg1, arg2);
        }

        switch (what) {
            case 2: {
                checkPreferredLanguages();
                break;
            }
            case 3: {
                // The stopwatch is cleared after the first code 3, so the tune-in time is reported
                // once per request.
                if (tuneInWatch != null) {
                    final long tuneInMillis = tuneInWatch.stop();
                    tuneInWatch = null;
                    onTuneFinished(tuneInMillis);
                }

                tuneInPosition = getCurrentPosition();

                stopPlayWatch();

                // Re-applies a pause saved before a retry; otherwise the paused state is cleared.
                if (isInPausedState) {
                    pause();
                } else {
                    setInPausedState(false);
                }
                setIsPlayerSessionTimeoutResume(false);
                updateTargetLatency();
                // Code 1 is sent after the tune-in bookkeeping, through the same dispatch path.
                notifyListener(1);
                break;
            }
            // This relies on the session callback having run, since mProvider and mTrackingHandler
            // are created there. A pending play-time tick is removed first so that only one chain
            // runs; closePlayerStream and a pause stop it.
            case 8: {
                mIsPrepared = true;
                mProvider.addPlayCount(1);
                mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
                mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
                break;
            }
            case 10: {
                // Code 10 is also followed by code 1.
                notifyListener(1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * False during a retry, which holds back events until the stream returns.
     */
    protected boolean isResumedStream() {
        return !mIsRetryingPlayback;
    }

    /**
     * Reports the tune-in time to the player features, then starts bookmark ticks and sends code
     * 12.
     */
    protected void onTuneFinished(long duration) {
        if (mPlayerFeatures != null && mVideo != null) {
            mPlayerFeatures.setStreamingAssetTuned(getPlayingAsset(), duration);
        }

        // Reset the retry count once playback starts successfully
        retryPlaybackCounter = 0;
        startBookmarkTracking();
        notifyListener(12, 0, 0);
    }

    protected void reportStreamingAsset() {
        if (mPlayerFeatures != null && mVideo != null) {
            mPlayerFeatures.setStreamingAsset(getPlayingAsset());
        }
    }

    protected void destroyPlayerFeatures() {
        if (mPlayerFeatures != null) {
            mPlayerFeatures.shutdown();
            mPlayerFeatures = null;
        }
    }

    /**
     * In LIVE mode a programme is reported as its channel; the programme itself is kept if it has
     * no channel.
     */
    protected CommonInfo getPlayingAsset() {
        CommonInfo asset = mVideo;
        if (mVideo instanceof TvProgram && PlayMode.LIVE == mMode) {
            // LIVE edge launches channel as playback target
            TvChannel channel = ((TvProgram) mVideo).getChannel();
            if (channel != null) {
                asset = channel;
            }
        }
        return asset;
    }

    /**
     * A positive position, or a negative one with Playable content, counts as resuming; position 0
     * does not.
     */
    protected boolean isResumingRestartTV() {
        return isRestartTvStream() && (mPosition > 0 || (mPosition < 0 && getCurrentContent() instanceof Playable));
    }

    /**
     * Prefers the requested URL, which is set before the player starts and stays set on failure.
     */
    protected String getVideoUrlForReporting() {
        if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
            return mRequestedVideoUrl;
        }
        return mPlayerVideoUrl;
    }

    /**
     * Nothing is stored in LIVE mode, when bookmarks are ignored, or for types other than asset,
     * single recording and TV schedule. Milliseconds become whole seconds.
     */
    protected void setBookmark(long position) {
        if (mMode != PlayMode.LIVE) {
            if (mVideo instanceof Playable && !ignoreBookmark) {
                switch (mVideo.getType()) {
                    case ASSET:
                    case SINGLE_RECORDING:
                    case TV_SCHEDULE:
                        Playable playable = (Playable) mVideo;
                        setBookmark(playable, (int) (position / 1000));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The local position changes at once; the edge request runs in a session promise, and a
     * failure is only logged. mManagers must be set when it runs.
     */
    protected void setBookmark(final Playable playable, int position) {
        playable.setPosition(position);
        ItvSession.getInstance().makePromise("Set Bookmark", new Callable<Promise<Void>>() {

            @Override
            public Promise<Void> call() throws Exception {
                try {
                    switch (playable.getType()) {
                        case ASSET:
                        case SINGLE_RECORDING:
                        case TV_SCHEDULE:
                            mManagers.edge.setBookmark(playable);
                            ItvLog.d(TAG, "Setting bookmark succeeded");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    ItvLog.w(TAG, "Setting bookmark failed");
                }
                return null;
            }
        }).poke();
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Stores the index before applying it, so getSelectedSubtitleTrack matches the concrete
     * player's choice.
     */
    private void onSubtitlesSelected(int textTrackIndex, boolean skipSave) {
        currentTrackIndex = textTrackIndex;
        onSelectedSubtitleTrack(textTrackIndex, skipSave);
    }

    /**
     * Applies the subtitle track selection in the concrete player
     */
    protected abstract void onSelectedSubtitleTrack(int textTrackIndex, boolean skipSave);

    /**
     * Null when there is no activity or the view is not a SurfaceView.
     */
    public SurfaceView getSurfaceView() {
        Activity a = getActivity();
        View v = a != null ? a.findViewById(R.id.video_surface) : null;
        return v instanceof SurfaceView ? (SurfaceView) v : null;
    }

    public View getThumbnailView() {
        Activity a = getActivity();
        return a != null ? a.findViewById(R.id.seek_thumbnail_view) : null;
    }

    protected boolean isLiveTv() {
        return mMode == PlayMode.LIVE;
    }

    /**
     * NPLT counts as a restart stream for offsets, duration and buffering.
     */
    protected boolean isRestartTvStream() {
        return mMode == PlayMode.RESTART_TV || mMode == PlayMode.NPLT;
    }

    /**
     * Stream with closed playback time
     */
    protected boolean isRecordingOrCUTV() {
        // && binds tighter than ||: RECORDING always qualifies, CUTV only with TvProgram details.
        return mMode == PlayMode.RECORDING || mMode == PlayMode.CUTV && (videoDetails instanceof TvProgram);
    }

    protected boolean isRecording() {
        return mMode == PlayMode.RECORDING;
    }

    /**
     * Recordings and non-programme details allow trick play in both modes.
     */
    private void setTrickPlayFlag(CommonInfo videoDetails) {
        if (videoDetails instanceof TvProgram && !(videoDetails instanceof TvRecording)) {
            restartTrickPlay = ((TvProgram) videoDetails).isRestartTrickplayEnabled();
            catchupTrickPlay = ((TvProgram) videoDetails).isCatchupTrickplayEnabled();
        } else {
            restartTrickPlay = true;
            catchupTrickPlay = true;
        }
    }

    /**
     * CUTV uses the catch-up flag, RESTART_TV and LIVE use the restart flag, and a VOD asset uses
     * its own flag. Other modes, NPLT included, allow trick play.
     */
    protected boolean isTrickPlayAllowed() {
        return mMode == PlayMode.CUTV ? catchupTrickPlay
                : mMode == PlayMode.RESTART_TV || mMode == PlayMode.LIVE ? restartTrickPlay
                : videoDetails instanceof ItvVodAssetObject ? ((ItvVodAssetObject) videoDetails).isTrickplayAllowed() : true;
    }

    @Override
    public void setDetailsObject(CommonInfo details) {
        boolean reloadSeekData = videoDetails != null && details != null && details != videoDetails;
        videoDetails = details;
        setTrickPlayFlag(details);
        if (reloadSeekData) {
            mSeekData = null;
            setSeekData(getSeekData());
        }

        if (mMode == PlayMode.LIVE && details instanceof TvProgram) {
            // Edge launches channels in LIVE mode
            details = ((TvProgram) details).getChannel();
        }

        if (details instanceof Playable) {
            playbackCopy = ItvPlayableObject.from((Playable) details);
        } else {
            playbackCopy = null;
        }
    }

    /**
     * At stream end the position can read 0, so the last ticked bookmark is used instead.
     * mTrackingHandler must exist here.
     */
    protected long getBookmarkPosition() {
        long currentPosition = getCurrentPosition();
        // reset bookmark position to restored one on stream end for VOD/CUTV
        if (currentPosition == 0 && mTrackingHandler.getBookmarkPosition() > 0) {
            currentPosition = mTrackingHandler.getBookmarkPosition();
        }
        return currentPosition;
    }

    @Override
    public void setAnalyticsListener(MinervaPlayer.AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    @Override
    public void updateTargetLatency() {
        // Do nothing on default impl
    }

    @Override
    public void onUserSeekStarted() {
        mIsTrackingUserSeek = true;
    }

    @Override
    public void onUserSeekPositionChanged(long position) {

    }

    @Override
    public void onUserSeekFinished(boolean applySeek) {
        mIsTrackingUserSeek = false;
    }

    @Override
    public void setThumbnailListener(MinervaPlayer.ThumbnailListener l) {
        mThumbnailListener = l;
    }

    @Override
    public void setSeekData(SeekData seekData) {
        mSeekData = seekData;
    }

    /**
     * The cache is used while the player duration matches. Null is returned for an unknown
     * duration, or in LIVE and RESTART_TV when the details are not Playable. For a 3,600,000 ms
     * duration and intervals of 30 s and 10 s, the step is 10,000 ms and there are 361 offsets
     * from 0 to 3,600,000.
     */
    @Override
    public SeekData getSeekData() {
        ItvLog.d(TAG, "getSeekData()");
        long playerDuration = getPlayerDuration();
        long padin = 0;
        long padout = 0;
        if (mSeekData != null && mSeekData.playerDuration == playerDuration) {
            return mSeekData;
        }

        if (playerDuration <= 0) {
            return null;
        }

        PlayMode mode = getMode();
        long duration;

        switch (mode) {
            case RESTART_TV:
            case LIVE: {
                duration = getVideoDetailsDuration();
                if (!(videoDetails instanceof Playable)) {
                    return null;
                }
                // The padding here comes from the details' default resource, not from the playing
                // resource.
                PlayableResource resource = ((Playable) videoDetails).getDefaultPlayableResource();
                if (resource != null) {
                    padin = resource.getPadin() * 1000L;
                    padout = resource.getPadout() * 1000L;
                    duration += padin + padout;
                }
                break;
            }
            default: {
                duration = getDuration();
                break;
            }
        }

        Resources rsc = mContext.getResources();

        int forwardInterval = rsc.getInteger(R.integer.seek_interval_forward);
        int backwardInterval = rsc.getInteger(R.integer.seek_interval_backward);
        int interval = Math.min(forwardInterval * 1000, backwardInterval * 1000);

        // One extra slot so the offset at or just below the end is included.
        int timesFit = (int) (duration / interval) + 1;
        long offsets[] = new long[timesFit];
        for (int i = 0; i < timesFit; i++) {
            offsets[i] = i * interval;
        }

        mSeekData = new SeekData(interval, offsets, mode, padin, padout, playerDuration);
        return mSeekData;
    }

    protected void setPlayerListenerEnabled(boolean enabled) {
        ItvLog.d(TAG, "setPlayerListenerEnabled: %s", enabled);
        mEnablePlayerListener = enabled;
    }

    protected void resetAnalytics() {
        // Do nothing on default impl
    }

    protected void playWatch(String playWatchPrefix) {
        // Do nothing on default impl
    }

    protected void stopPlayWatch() {
        if (mPlayWatch != null) {
            mPlayWatch.stop();
            mPlayWatch = null;
        }
    }

    protected void logPlayerMessage(String s) {
        // can be defined in sub-classes, if needed
    }

    /**
     * Returns last streaming error.
     *
     * @return Exception.
     */
    @Override
    public Exception getErrorDetails() {
        return mErrorDetail;
    }

    /**
     * True on any thread other than the main one.
     */
    boolean isInBackground() {
        return !Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Mode 1 fits the video inside the screen and keeps its aspect ratio. On a 1920x1080 screen a
     * 4:3 video gets 1440x1080, since the screen ratio 1.78 is at least 1.33. Mode 2 fills the
     * parent, and other modes change nothing.
     */
    protected void setVideoSizingForSurfaceView(int mode, int videoWidth, int videoHeight) {
        if (mSurfaceView != null) {
            if (mode == 1) {// MediaScaleMode.Stretch
                ViewGroup.LayoutParams params;
                int screenWidth, screenHeight;
                // Unknown video dimensions leave the layout as it is.
                if (videoWidth > 0 && videoHeight > 0) {
                    screenWidth = LayoutUtils.getScreenWidth();
                    screenHeight = LayoutUtils.getScreenHeight();
                    params = mSurfaceView.getLayoutParams();
                    float videoAspect = (float) videoWidth / (float) videoHeight;
                    if ((float) screenWidth / (float) screenHeight >= videoAspect) {
                        params.width = Math.min(screenWidth, (int) ((float) screenHeight * videoAspect));
                        params.height = screenHeight;
                    } else {
                        params.width = screenWidth;
                        params.height = Math.min(screenHeight, (int) ((float) screenWidth / videoAspect));
                    }
                    mSurfaceView.setLayoutParams(params);
                }
            } else if (mode == 2) { // MediaScaleMode.Fill
                ViewGroup.LayoutParams params;
                params = mSurfaceView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mSurfaceView.setLayoutParams(params);
            }
        }
    }

    @Override
    public boolean isPlayerSessionTimeoutResume() {
        return isPlayerSessionTimeoutResume;
    }

    @Override
    public void setIsPlayerSessionTimeoutResume(boolean isPlayerSessionTimeoutResume) {
        this.isPlayerSessionTimeoutResume = isPlayerSessionTimeoutResume;
    }

    @Override
    public void cancelPlaybackRequest() {
        if (isDelayedStartScheduled) {
            isDelayedStartScheduled = false;
            mainHandler.removeCallbacks(startDelayedRunnable);
        }
    }

    @Override
    public final void start() {
        if (TextUtils.isEmpty(mRequestedVideoUrl)) {
            return;
        }

        if (mRequestedVideoUrl.equals(mPlayerVideoUrl)) {
            ItvLog.d(TAG, "Already playing : " + mRequestedVideoUrl);

            if (isPrepared()) {
                notifyListener(1);
                notifyListener(3);
            }

            return;
        }

        if (isDelayedStartScheduled) {
            return;
        }

        isDelayedStartScheduled = true;
        long now = System.currentTimeMillis();
        boolean isChannelZapping = now - mLastPlaybackRequestTimestamp < CHANNEL_ZAPPING_THRESHOLD;
        // Updated on every scheduled start, so rapid zapping keeps each request delayed.
        mLastPlaybackRequestTimestamp = now;

        long delay = isChannelZapping ? mTuneInDelayMillis : 0;
        mainHandler.postDelayed(startDelayedRunnable, delay);
    }

    /**
     * The flag is cleared before doStart so that a start issued during it can schedule again.
     */
    private void startImmediate() {
        isDelayedStartScheduled = false;
        doStart();
    }

    protected abstract void doStart();

    protected abstract void onSelectedAudioTrack(int audioTrackIndex);

    @Override
    public ItvPlayableObject pullPlayable() {
        if (playbackCopy != null) {
            ItvPlayableObject playableCopy = new ItvPlayableObject(playbackCopy);

            // Reset bookmark position if on LIVE
            if (mMode != PlayMode.LIVE) {
                playableCopy.setPosition((int) (getBookmarkPosition() / 1000));
            }

            playableCopy.stopPlayback();
            return playableCopy;
        }

        return null;
    }

    @Override
    public void setIgnoreBookmark(boolean ignoreBookmark) {
        this.ignoreBookmark = ignoreBookmark;
    }

    /**
     * Only when thumbnails are configured and the mode allows seeking through recorded content:
     * RESTART_TV, VOD, CUTV, RECORDING or NPLT.
     */
    protected boolean shouldRequestThumbnails() {
        if (configUseThumbs) {
            switch (getMode()) {
                case RESTART_TV:
                case VOD:
                case CUTV:
                case RECORDING:
                case NPLT:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public String getMediaMelon() {
        return null;
    }

    @Override
    public PlayerContentDownloader getPlayerContentDownloader() {
        return null;
    }

    @Override
    public byte[][] getThumbnailsData() {
        return null;
    }

    @Override
    public void onFullscreenModeChanged() {
        // can be defined in sub-classes, if needed
    }

    @Override
    public View getSubtitleView() {
        return null;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that runs the session callback. Each message type forms a self-reposting chain that only
     * removeMessages stops.
     */
    protected static class TrackingHandler extends Handler {

        public static final int MSG_PLAY_TIME = 0;
        public static final int MSG_TRACK_POSITION = 1;
        public static final int TICK_PERIOD = 5000;
        public static final int TICK_SECONDS = TICK_PERIOD / 1000;

        private long bookmarkPosition = 0L;
        protected final TrackingDataManager.TrackingInfoProvider mProvider;
        /**
         * Weak, so the static handler does not keep a released player alive.
         */
        private WeakReference<SharedPlayer> mPlayerRef;

        private TrackingHandler(SharedPlayer player, TrackingDataManager.TrackingInfoProvider provider) {
            mProvider = provider;
            mPlayerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIME:
                    // Adds 5 seconds per 5,000 ms tick; the tick is scheduled again at once.
                    mProvider.addPlayTime(TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_PLAY_TIME, TICK_PERIOD);
                    break;

                case MSG_TRACK_POSITION:
                    setBookmarkPosition(getNextBookmarkPosition());
                    sendEmptyMessageDelayed(MSG_TRACK_POSITION, TICK_PERIOD);
                    break;
            }
        }

        /**
         * A missing player or a zero position moves the last bookmark on by one tick, for example
         * from 120,000 to 125,000 ms.
         */
        private long getNextBookmarkPosition() {
            MinervaPlayer player = mPlayerRef.get();
            long position = player != null ? player.getCurrentPosition() : 0;
            position = position != 0 ? position : bookmarkPosition + TICK_PERIOD;
            return position;
        }

        public long getBookmarkPosition() {
            return bookmarkPosition;
        }

        /**
         * Positive values are also written into the player's position in milliseconds and into its
         * Playable in seconds; zero only resets the stored value.
         */
        public void setBookmarkPosition(long bookmarkPosition) {
            this.bookmarkPosition = bookmarkPosition;

            SharedPlayer player = mPlayerRef.get();
            if (bookmarkPosition > 0 && player != null) {
                player.setPosition(bookmarkPosition);
            }
        }
    }
}
