/*
 * Adapts the native VOCommonPlayer to the app's SharedPlayer contract and receives its callbacks
 * as a VOCommonPlayerListener. A playback request goes through setVideoUrlInternal into
 * setVideoSurface. That method lazily builds and configures the native player (initPlayer,
 * setupParameters) and calls start(); doStart then opens the requested URL through playVideo,
 * which picks decoders and DRM and applies per-open settings. Player events arrive in onVOEvent,
 * which drives start and resume seeks, buffering state, bitrate memory, thumbnails and errors.
 * onError chooses between delayed retries, a one-time software decoder switch and final reporting.
 * Per-player flags are reset together in uninitPlayer, and failures are also sent to logglyClient.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.PlayerFeatures;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.third_party.loggly.LogglyModel;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPChunkInfo;
import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPPlaylistData;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;
import com.telvinex.OSMPPlayerImpl.OSMPLicenseManager.VOOSMPLicenseManager;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPUtils.voOSChunkInfo;
import com.telvinex.OSMPUtils.voOSChunkSample;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Most public methods tolerate a null mMediaPlayer by doing nothing or returning a default, but
 * getSelectedAudioTrack, onSelectedAudioTrack, onSelectedSubtitleTrack and setPlaybackSpeed call
 * it directly and so assume a player exists.
 */
public class MinervaPlayerImpl extends SharedPlayer implements MinervaPlayer, VOCommonPlayerListener {

    private static final String TAG = "MinervaPlayerImpl";

    /**
     * Holds the zoom mode as the enum's toString(); initPlayer reads it back with valueOf, so the
     * stored text must match an enum constant name.
     */
    private static final String ZOOM_PREF_KEY = "pref_zoom_mode";

    /**
     * Written with the bitrate from each bitrate-change event and read by setupOpenParameters as
     * the next initial bitrate, both through the default shared preferences.
     */
    public static final String KEY_LAST_BITRATE = "PLAYER_LAST_USED_BITRATE";

    /**
     * Property index passed to getValue() when reading the language of an audio or subtitle track.
     */
    public static final int KEY_LANGUAGE = 1;

    /**
     * Null until setVideoSurface or getPlayerContentDownloader calls initPlayer, and null again
     * after uninitPlayer.
     */
    protected VOCommonPlayer mMediaPlayer = null;
    /**
     * Set by the start-buffer events and cleared by the stop-buffer events; isBuffering reports
     * true while either is set, and setVideoUrlInternal clears both for a new URL.
     */
    protected boolean mVideoBufferStart;
    protected boolean mAudioBufferStart;
    /**
     * Cleared on each open and set at the first video render; until then, program-changed events
     * do not notify the listener.
     */
    private boolean mIsVideoRenderStarted;

    /**
     * Built from customer and device id on the first initPlayer and reused by every later one.
     */
    private String mAnalyticsAgentId;

    /**
     * True between a partial suspend and the setVideoSurface that resumes the player; it also
     * keeps suspend from suspending the native player twice.
     */
    private boolean mIsSuspended;
    private boolean mSuspendOccurred;

    /**
     * The three thumbnail objects are created together in requestThumbnails and dropped together
     * in closePlayerStream and setSeekData.
     */
    private EmbeddedThumbnailHandler mThumbnailHandler;
    private BatchRangedThumbnailRequester mThumbnailRequester;
    private ThumbnailDisplayController mThumbnailDisplayController;

    private static final String HTTP302REDIRECT_CONFIG_STRING = "{\"http302redirect\": \"true\"}";

    /**
     * Set by onError for codes 1 through 67; the next setVideoSurface then destroys and rebuilds
     * the native player and clears it.
     */
    protected boolean isLastErrorRequiringRecreationOfPlayer = false;
    /**
     * Decoder mode of the current native player; when shouldUseSoftwareDecoder() no longer matches
     * it, setVideoSurface rebuilds the player and updates this field.
     */
    protected boolean lastPlaybackUsedSWDecoder = false;
    private PlayerContentDownloaderImpl playerContentDownloader;
    /**
     * Set by onError after an unsupported-codec error so that the next open uses the software
     * decoder; playVideo clears it when it opens with the software decoder.
     */
    private boolean retryWithSWDecoder;

    /**
     * Keeps initDRM to one call per native player; uninitPlayer clears it.
     */
    private boolean mIsDrmSet = false;
    /**
     * Holds back listener code 3 after a resume seek until that seek has completed; see the
     * render-start and seek-complete events.
     */
    private DelayedStartEventTimer delayedStartEventTimer = new DelayedStartEventTimer();

    /**
     * Both flags come from boolean resources that are read once in the constructor.
     */
    private final boolean mSetPreagreedLicense;
    private boolean mResetHWDecoder;
    /**
     * DRM library name given to the current native player; requestDRMLibraryChange compares
     * against it before each open.
     */
    private String selectedDRMLibrary;

    public MinervaPlayerImpl(final Context context) {
        super(context);
        mSetPreagreedLicense = context.getResources().getBoolean(R.bool.telvinex_set_preagreed_license);
        mResetHWDecoder = context.getResources().getBoolean(R.bool.reset_decoder_on_every_playback);
        // Copies cap.xml; setupParameters later loads a cap.xml from the user path as the device
        // capability file.
        CommonFunc.copyFile(context, "cap.xml", "cap.xml");

        // The analytics export objects exist only when player analytics are supported, so later
        // code null-checks them instead of checking the flag.
        if (playerAnalyticsSupported) {
            this.analyticsEntriesContainer = new AnalyticsEntriesContainer(context, null);
            this.appAnalyticsExport = new AppAnalyticsExport(analyticsEntriesContainer);
        }
        this.logglyClient = ItvSession.getInstance().getLogglyClient();
        subtitleBoundingBoxHelper = new SubtitleBoundingBoxHelper();
        // Live-TV buffering overrides from resources; overridePlayerSettings applies each one only
        // when it is positive.
        liveTvInitialBufferingTime = context.getResources().getInteger(R.integer.livetv_initial_buffering_time);
        liveTvMaxBufferingTime = context.getResources().getInteger(R.integer.livetv_max_buffering_time);
    }

    private AnalyticsEntriesContainer analyticsEntriesContainer;
    private AppAnalyticsExport appAnalyticsExport;
    private LogglyClient logglyClient;
    private SubtitleBoundingBoxHelper subtitleBoundingBoxHelper;
    private int liveTvInitialBufferingTime;
    private int liveTvMaxBufferingTime;

    @Override
    protected long getPlayerCurrentPosition() {
        // Position relative to the stream's minimum position: a window starting at 60000 ms with
        // the player at 75000 ms reports 15000. Without a player it returns -1.
        return mMediaPlayer == null ? -1 : mMediaPlayer.getPosition() - mMediaPlayer.getMinPosition();
    }

    public int getMinPosition() {
        return mMediaPlayer == null ? 0 : (int) mMediaPlayer.getMinPosition();
    }

    public int getMaxPosition() {
        return mMediaPlayer == null ? 0 : (int) mMediaPlayer.getMaxPosition();
    }

    @Override
    public boolean isPlaying() {
        // Playing means only that a player exists and is not paused; buffering and open state are
        // not considered.
        return mMediaPlayer != null && !paused;
    }

    @Override
    public boolean isPaused() {
        return mMediaPlayer != null && paused;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            setPaused(true);
            // The pause point is saved as a bookmark, so it outlives the player.
            setBookmark(getCurrentPosition());
        }

        // The listener is notified even when no player exists.
        notifyListener(5);
    }

    @Override
    protected void doStart() {
        // Nothing happens without a surface; setVideoSurface calls start() again once a surface
        // arrives.
        if (mSurface != null) {
            if (mMediaPlayer == null) {
                // after release stream we don't have player so we need initialize it
                setVideoSurface(mSurface);
            } else if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
                // getPlayerContentDownloader() creates the downloader on first use, which is why
                // it is called before the field is tested. An offline video with expired keys
                // fails instead of opening.
                boolean canNotPlay = isOfflineVideo(mVideo)
                        && getPlayerContentDownloader() != null && 
                        playerContentDownloader != null && playerContentDownloader.checkExpiredKeysAndNotify(mVideo);
                if (canNotPlay) {
                    // onError never retries code 0 and passes it straight to the base error
                    // handling.
                    onError(0, 0);
                } else {
                    playVideo(mRequestedVideoUrl);
                }
            }
        }
    }

    @Override
    protected void doResume() {
        if (mMediaPlayer != null) {
            boolean startedThumnailRequest = false;
            if (isPaused()) {
                mMediaPlayer.start();
                notifyListener(6);
                setPaused(false);
                // Only a requester that has finished while requests are still queued is restarted
                // here.
                if (mThumbnailRequester != null && (mThumbnailRequester.m_requestQueue.size() > 0) && (mThumbnailRequester.getState() == ThumbnailRequester.State.FINISHED)) {
                    // continue with the queued thumbnail requests left from before the pause
                    mThumbnailRequester.requestNext();
                    startedThumnailRequest = true;
                }
            }
            // requestThumbnails does nothing while a requester exists, so this starts a new chain
            // only when none is active.
            if (!startedThumnailRequest) {
                requestThumbnails();
            }
        }
    }

    @Override
    protected void closePlayerStream() {
        // isPlayerStopped lets stop and close run once per opened stream; playVideo clears it just
        // before opening.
        if (mMediaPlayer != null && !isPlayerStopped) {
            isPlayerStopped = true;
            mMediaPlayer.stop();
            mMediaPlayer.close();
        }
        // The thumbnail chain belongs to the closed stream, so the requester is cancelled and all
        // three objects are dropped.
        if (mThumbnailRequester != null) {
            mThumbnailRequester.cancel();
            mThumbnailRequester = null;
            mThumbnailHandler = null;
            if (mThumbnailDisplayController != null) {
                mThumbnailDisplayController.resignActive();
                mThumbnailDisplayController = null;
            }
        }
        super.closePlayerStream();
    }

    @Override
    public void mute() {
        // mIsMuted changes only when a player exists, so muting before init has no effect.
        if (mMediaPlayer != null) {
            mIsMuted = true;
            mMediaPlayer.mute();
        }
    }

    @Override
    public void unmute() {
        if (mMediaPlayer != null) {
            mIsMuted = false;
            mMediaPlayer.unmute();
        }
    }

    @Override
    public void zoomIn() {
        setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN, true);
    }

    @Override
    public void zoomOut() {
        setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX, true);
    }

    /**
     * Applies the zoom mode to the player and optionally saves it in the preferences.
     */
    private void setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE zoomMode, boolean saveSettings) {
        // Subtitle placement is updated only if the player accepted the mode, but the preference
        // is saved either way when asked.
        if (null != mMediaPlayer && mMediaPlayer.setZoomMode(zoomMode, null) == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            updateSubtitlesWhenZoom(zoomMode);
        }

        // initPlayer passes false when it restores the saved mode, so restoring does not write the
        // preference again.
        if (saveSettings) {
            SharedPreferences.Editor pref = ItvSession.getInstance().getPreferences().edit();
            pref.putString(ZOOM_PREF_KEY, zoomMode.toString());
            pref.apply();
        }
    }

    /**
     * Within this function, we should manage subtitle display with several zoom modes:<br>
     * 1. <b>Panscan zoom mode</b>: Subtitle should be displayed within the position
     * in the original resolution. It's make sure the subtitle should be displayed within
     * the box of the displayed video.<br>
     * 2. <b>Other zoom mode</b>: Reset to the default, and subtitle should be displayed
     * by the platform default
     *
     * @param zoomMode the zoom mode that was applied
     */
    private void updateSubtitlesWhenZoom(VOOSMPType.VO_OSMP_ZOOM_MODE zoomMode) {
        // Callers reach this only after a successful setZoomMode, so mMediaPlayer is non-null
        // here.
        subtitleBoundingBoxHelper.setCurrentZoomMode(zoomMode);
        if (VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN == zoomMode) {
            checkAndSetSubtitleBoundingBox();
        } else {
            subtitleBoundingBoxHelper.reset();
            mMediaPlayer.resetSubtitleParameter();
        }
    }

    private void checkAndSetSubtitleBoundingBox() {
        // The box is set only when the helper reports a zoomed-in state and has computed
        // percentages from the player and surface view; video render start runs this again.
        if (subtitleBoundingBoxHelper.isZoomIn()) {
            subtitleBoundingBoxHelper.checkAndCalculatePercentages(mMediaPlayer, mSurfaceView);
            if (subtitleBoundingBoxHelper.isCalculated()
                    && subtitleBoundingBoxHelper.hasPercentages()) {
                ItvLog.d(TAG, "checkAndSetSubtitleBoundingBox setSubtitleBoundingBox=" + subtitleBoundingBoxHelper);
                mMediaPlayer.setSubtitleBoundingBox(subtitleBoundingBoxHelper.getTopPercentage(),
                        subtitleBoundingBoxHelper.getLeftPercentage(), subtitleBoundingBoxHelper.getBottomPercentage(),
                        subtitleBoundingBoxHelper.getRightPercentage());
            }
        }
    }

    private void setVideoSizingInternal(VOOSMPType.VO_OSMP_ZOOM_MODE zoomMode) {
        if (mMediaPlayer != null) {
            // Unlike setZoomMode, this neither saves a preference nor adjusts subtitles.
            mMediaPlayer.setZoomMode(zoomMode, null);
        }
    }

    @Override
    public void setVideoSizing(final int sizingId) {
        // Id 1 maps to letterbox and id 2 to fit-window; any other id leaves the current zoom mode
        // unchanged.
        if (1 == sizingId) {
            setVideoSizingInternal(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX);
        } else if (2 == sizingId) {
            setVideoSizingInternal(VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_FITWINDOW);
        }
    }

    @Override
    protected void doSeekTo(long positionMillis) {
        if (mMediaPlayer != null) {
            // The request is clamped to the content duration and then shifted by the minimum
            // position. With min 5000, duration 60000 and a request of 70000, the player is set to
            // 65000.
            positionMillis = Math.max(0, Math.min(positionMillis, getPlayerDuration()));
            long position = mMediaPlayer.getMinPosition() + positionMillis;
            mMediaPlayer.setPosition(position);
        }
    }

    @Override
    public long getPlayerDuration() {
        long duration = -1;
        if (mMediaPlayer != null) {
            long startPosition = mMediaPlayer.getMinPosition();
            long endPosition = mMediaPlayer.getMaxPosition();
            duration = endPosition - startPosition;
            // When max and min give no positive span, the player's own duration is used; -1 means
            // there is no player.
            if (duration <= 0) {
                duration = mMediaPlayer.getDuration();
            }
        }
        return duration;
    }

    @Override
    protected boolean isUnterminatedStream() {
        // The stream counts as unterminated when the maximum position is 0 or the minimum position
        // is below 1.
        return mMediaPlayer != null && (mMediaPlayer.getMaxPosition() == 0 || mMediaPlayer.getMinPosition() < 1);
    }

    @Override
    public boolean hasSubtitleTracks() {
        return mMediaPlayer != null && mMediaPlayer.getSubtitleCount() > 0;
    }

    @Override
    public boolean hasAudioTracks() {
        // getSelectedAudioTrack is only called after a positive count, and a result of -1 also
        // reads as no audio tracks.
        return mMediaPlayer != null && mMediaPlayer.getAudioCount() > 0 && getSelectedAudioTrack() > -1;
    }

    @Override
    public String[] getSubtitleTracks() {
        if (mMediaPlayer == null) {
            return new String[0];
        }

        // A negative count is treated as zero.
        int count = Math.max(0, mMediaPlayer.getSubtitleCount());
        String[] subtitles = new String[count];
        for (int i = 0; i < count; i++) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty language = mMediaPlayer.getSubtitleProperty(i);

            // Entries for tracks without properties stay null in the returned array.
            if (language.getPropertyCount() != 0) {
                subtitles[i] = (String) language.getValue(KEY_LANGUAGE);
            }
        }

        return subtitles;
    }

    @Override
    protected void onSelectedSubtitleTrack(int index, boolean skipSave) {
        // Index 0 or less turns subtitles off, and higher indices are shifted down by one, so UI
        // index 2 selects player subtitle 1.
        if (index <= 0) {
            // Disable subtitles
            setCcEnabled(false, skipSave);
        } else {
            index -= 1;
            setCcEnabled(true, skipSave);
            // The selection is committed only when it differs from the subtitle of the playing
            // asset.
            if (mMediaPlayer.getPlayingAsset().getSubtitleIndex() != index) {
                mMediaPlayer.selectSubtitle(index);
                mMediaPlayer.commitSelection();
            }
        }
    }

    @Override
    public String[] getAudioTracks() {
        int count = Math.max(0, mMediaPlayer != null ? mMediaPlayer.getAudioCount() : 0);
        String[] audios = new String[count];
        for (int i = 0; i < count; i++) {
            // A single missing language makes the whole result empty rather than partly null.
            audios[i] = (String) mMediaPlayer.getAudioProperty(i).getValue(KEY_LANGUAGE);
            // Return empty array when any value is null
            if (audios[i] == null) {
                return new String[0];
            }
        }
        return audios;
    }

    @Override
    public int getSelectedAudioTrack() {
        VOCommonPlayerAssetSelection selection = mMediaPlayer.getPlayingAsset();
        return selection.getAudioIndex();
    }

    @Override
    protected void onSelectedAudioTrack(int index) {
        // The selection is made and committed only when the index differs from the audio that is
        // already playing.
        if (mMediaPlayer.getPlayingAsset().getAudioIndex() != index) {
            mMediaPlayer.selectAudio(index);
            mMediaPlayer.commitSelection();
        }
    }

    @Override
    protected boolean setVideoUrlInternal(CommonInfo video, PlayableResource playableResource, PlayMode mode, long offset, boolean immediate, boolean force) {
        // Clearing the buffer flags keeps isBuffering from carrying over from the previous URL;
        // setVideoSurface then creates the player if needed and starts it.
        mVideoBufferStart = false;
        mAudioBufferStart = false;
        boolean changed = super.setVideoUrlInternal(video, playableResource, mode, offset, immediate, force);
        setVideoSurface(mSurface);
        return changed;
    }

    /**
     * Creates the native player with the app's native library directory. If init succeeds, it
     * applies aspect ratio, saved zoom and sizing, subtitles, analytics and the parameters from
     * setupParameters, then sets up player features.
     */
    private void initPlayer() {
        mMediaPlayer = new VOCommonPlayerImpl();
        String nativeLibPath = CommonFunc.getUserNativeLibPath(mContext) + "/";
        ItvLog.d(TAG, "APK path:" + nativeLibPath);

        VOOSMPType.VO_OSMP_PLAYER_ENGINE engineID = VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
        VOOSMPInitParam initParam = new VOOSMPInitParam();
        initParam.setContext(mContext);
        initParam.setLibraryPath(nativeLibPath);

        VOOSMPType.VO_OSMP_RETURN_CODE init_ret = mMediaPlayer.init(engineID, initParam);

        Log.i(TAG, String.format("init() completed with code (name: %s) (value: %d)", init_ret.name(), init_ret.getValue()));

        // Only the return codes listed in processLogglyError are reported, so a successful init
        // sends nothing.
        processLogglyError(init_ret, "player.init");

        // On failure the code goes to onError and none of the configuration below is applied.
        if (init_ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            onError(init_ret.getValue(), 0);
            return;
        }

        subtitleBoundingBoxHelper.reset();
        if (mContext.getResources().getBoolean(R.bool.disable_force_opengl)) {
            mMediaPlayer.setParameter(292, 1);
        }
        mMediaPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO);

        // The stored zoom mode is applied without being saved again. setVideoSizing then applies
        // the saved sizing id, which replaces the zoom mode for ids 1 and 2.
        String zoom = ItvSession.getInstance().getPreferences().getString(ZOOM_PREF_KEY, "");
        if (!TextUtils.isEmpty(zoom)) {
            setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE.valueOf(zoom), false);
        }
        setVideoSizing(VideoSizingOption.getSavedVideoSizingId(mContext));

        // Pushes the current subtitle setting to the new player without saving it.
        setCcEnabled(mCcEnabled, true);
        if (playerAnalyticsSupported) {
            mMediaPlayer.enableAnalyticsAgent(true);
            mMediaPlayer.setAnalyticsAgentAppID(mContext.getPackageName());
            if (mAnalyticsAgentId == null) {
                mAnalyticsAgentId = String.format(Locale.ROOT, "customer:%s:device:%s",
                        mManagers.sessionData.getCustomerId(), mManagers.sessionData.getDeviceId());
                ItvLog.i(TAG, "Enable Analytics agent with CUID: " + mAnalyticsAgentId);
            }
            mMediaPlayer.setAnalyticsAgentCUID(mAnalyticsAgentId);
        }
        setupParameters();
        initPlayerFeatures();
    }

    /**
     * Chooses the DRM library by protocol, HLS or otherwise the DASH one, and records it. It then
     * loads device capabilities, the DRM path, license data, languages, redirect handling and the
     * seek preference. A failed capability file is only logged, but a failed DRM path or
     * pre-agreed license returns early and skips every later step.
     */
    private void setupParameters() {
        Log.d(TAG, "setupParameters()");
        if (PlayableResource.Protocol.HLS.equals(mProtocol)) {
            selectedDRMLibrary = CasIdProvider.getHLSDRMLibraryName();
            mMediaPlayer.setDRMLibrary(selectedDRMLibrary, CasIdProvider.getHLSDRMLibraryAPIName());
        } else {
            selectedDRMLibrary = CasIdProvider.getDASHDRMLibraryName();
            mMediaPlayer.setDRMLibrary(selectedDRMLibrary, CasIdProvider.getDASHDRMLibraryAPIName());
        }

        String capPath = CommonFunc.getUserPath(mContext) + "/cap.xml";
        VOOSMPType.VO_OSMP_RETURN_CODE ret = mMediaPlayer.setDeviceCapabilityByFile(capPath);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "Ignoring setDeviceCapabilityByFile() failed with code " + ret);
            processLogglyError(ret, "player.setDeviceCapabilityByFile");
        }

        String path = CommonFunc.getUserPath(mContext);
        ret = mMediaPlayer.setDRMFilePath(path);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMFilePath(%s) failed with code %s", CommonFunc.getUserPath(mContext), ret));
            processLogglyError(ret, "player.setDRMFilePath");
            return;
        }

        // Reads the license asset into a 32 KB buffer; an IOException is printed and the buffer is
        // still passed to the player.
        byte[] licenseData = new byte[32 * 1024];
        try {
            InputStream in = mContext.getAssets().open("voVidDec.dat");
            in.read(licenseData);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setLicenseContent(licenseData);
        if (mSetPreagreedLicense) {
            // The pre-agreed key is the text of two raw resources joined together, each read by
            // getLicenseKey.
            String preagreedKey = getLicenseKey(R.drawable.mse_pull_64_64) + getLicenseKey(R.drawable.mse_pull_32_32);
            ret = mMediaPlayer.setPreAgreedLicense(preagreedKey);
            if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                ItvLog.e(TAG, String.format(Locale.US, "setPreAgreedLicense() failed with code %s", ret));
                processLogglyError(ret, "player.setPreAgreedLicense");
                return;
            }
        }
        mMediaPlayer.enableSubtitle(mCcEnabled);

        // The preferred languages come from session data and are handed to the player as arrays.
        final String[] preferredAudio = mManagers.sessionData.getPreferredAudio();
        final String[] preferredSubtitles = mManagers.sessionData.getPreferredSubtitles();

        mMediaPlayer.setPreferredAudioLanguage(preferredAudio);
        mMediaPlayer.setPreferredSubtitleLanguage(preferredSubtitles);

        // For redirecting url
        mMediaPlayer.addConfiguration(HTTP302REDIRECT_CONFIG_STRING);

        mMediaPlayer.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_NO_SEEK_PRECISE);

        //Set Max decoder resolution on non mobile devices and 4k supported hardware
        if (!ItvSession.getInstance().isMobileDevice() && PlaybackUtils.is4kSupported(mContext)) {
            mMediaPlayer.setHWDecoderMaxResolution(3840, 2160);
        }

        // Null when player analytics are not supported.
        if (appAnalyticsExport != null) {
            appAnalyticsExport.setPlayer(mMediaPlayer);
            appAnalyticsExport.enableAnalyticsExport(true);
            appAnalyticsExport.setAnalyticsExportListener(appAnalyticsExport);
        }

    }

    /**
     * Applies per-open settings from PreferenceSetting and resources: bitrate bounds, initial
     * bitrate, buffering times, DSP clock and user agent. The live-TV overrides run last, so they
     * win over the general buffering times.
     */
    private void setupOpenParameters() {
        int minimumBitrate = PreferenceSetting.PLAYER_MINIMUM_BITRATE.getValueAsInt(mContext);
        int maximumBitrate = PreferenceSetting.PLAYER_MAXIMUM_BITRATE.getValueAsInt(mContext);

        // skipped when both thresholds are zero
        if (minimumBitrate > 0 || maximumBitrate > 0) {
            mMediaPlayer.setBitrateThreshold(minimumBitrate, maximumBitrate);
        }

        // -1 means no bitrate has been stored yet, and the configured initial bitrate is used
        // instead.
        int lastKnownBitrate = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(KEY_LAST_BITRATE, -1);

        if (lastKnownBitrate <= 0) {
            lastKnownBitrate = PreferenceSetting.PLAYER_INITIAL_BITRATE.getValueAsInt(mContext);
        }

        if (lastKnownBitrate > 0) {
            // Bitrate Threshold check
            // The initial bitrate is raised by one before it is checked against the threshold range
            lastKnownBitrate += 1;

            // Example: with min 500000 and max 3000000, a stored 2999999 becomes 3000000, equals
            // the max and is ignored, while a stored 1000000 becomes 1000001 and is set. A bound
            // of zero disables that side of the check.
            if (maximumBitrate > 0 && maximumBitrate <= lastKnownBitrate ||
                    minimumBitrate > 0 && minimumBitrate >= lastKnownBitrate) {
                ItvLog.w(TAG, String.format(Locale.ROOT,
                        "setPlayerSetting() setInitialBitrate() ignored because %d bps is out of " +
                                "bitrate threshold range(%d - %d)",
                        lastKnownBitrate, minimumBitrate, maximumBitrate));
            } else {
                mMediaPlayer.setInitialBitrate(lastKnownBitrate);
            }
        }

        // Each buffering time is set only when its setting is positive; otherwise the player
        // default stays.
        setPlayerSetting(PreferenceSetting.PLAYER_INITIAL_BUFFERING_TIME,
                mMediaPlayer::setInitialBufferingTime, "setInitialBufferingTime()");
        setPlayerSetting(PreferenceSetting.PLAYER_PLAYBACK_BUFFERING_TIME,
                mMediaPlayer::setPlaybackBufferingTime, "setPlaybackBufferingTime()");

        setPlayerSetting(PreferenceSetting.PLAYER_MAX_BUFFER_TIME,
                mMediaPlayer::setMaxBufferingTime, "setMaxBufferingTime()");


        if (mContext.getResources().getBoolean(R.bool.setting_player_enable_dsp_clock)) {
            mMediaPlayer.enableDSPClock(true);
        }

        // An empty resource string leaves the player's own User-Agent in place.
        String customUserAgent = mContext.getResources().getString(R.string.player_custom_user_agent_string);
        if (!TextUtils.isEmpty(customUserAgent)) {
            mMediaPlayer.setHTTPHeader("User-Agent", customUserAgent);
        }
        overridePlayerSettings();
    }

    /**
     * Reads the setting as an int and passes it to the setter only when it is positive.
     */
    private void setPlayerSetting(PreferenceSetting settingKey,
                                  Functions.Consumer<Integer> setter, String setterName) {
        int value = settingKey.getValueAsInt(mContext);
        if (value > 0) {
            setter.accept(value);
        }
    }

    private void overridePlayerSettings() {
        // Because they run after the general settings, these live-TV values replace them; zero or
        // negative values leave the general ones in place.
        if (isLiveTv()) {
            if (liveTvInitialBufferingTime > 0) {
                ItvLog.d(TAG, "overridePlayerSettings LiveTV setInitialBufferingTime=" + liveTvInitialBufferingTime);
                mMediaPlayer.setInitialBufferingTime(liveTvInitialBufferingTime);
            }
            if (liveTvMaxBufferingTime > 0) {
                ItvLog.d(TAG, "overridePlayerSettings LiveTV setMaxBufferingTime=" + liveTvMaxBufferingTime);
                mMediaPlayer.setMaxBufferingTime(liveTvMaxBufferingTime);
            }
        }
    }

    protected void initPlayerFeatures() {
        // Created only while null; on ExecutionException it stays null, so the next call tries
        // again.
        if (mPlayerFeatures == null) {
            try {
                mPlayerFeatures = new PlayerFeatures(mMediaPlayer, mManagers);
                reportStreamingAsset();
            } catch (ExecutionException e) {
                ItvLog.e(TAG, "Unable to start player analytics!", e);
            }
        }

    }

    private void playVideo(String url) {
        // If the URL is the one already open, nothing is reopened and the listener is only
        // notified.
        if (url.equals(mPlayerVideoUrl)) {
            ItvLog.d(TAG, "Already playing : " + url);
            notifyListener(3);
            return;
        }
        // setupParameters fixes the DRM library during init, so a protocol that needs the other
        // library forces a full rebuild before opening.
        if (requestDRMLibraryChange()) {
            destroyPlayer();
            setVideoSurface(mSurface);
        }

        if (mSurfaceView != null) {
            mMediaPlayer.setView(mSurfaceView);
        }

        mIsVideoRenderStarted = false;

        setPlayerListenerEnabled(true);

        ItvLog.d(TAG, "Play video: " + url);

        VOOSMPType.VO_OSMP_SRC_FORMAT format = VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        // The open is asynchronous; the open-finished event later starts playback.
        VOOSMPType.VO_OSMP_SRC_FLAG flag = VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;

        VOOSMPOpenParam openParam = new VOOSMPOpenParam();
        // Software decoders are the default, and hardware video with MediaCodec audio is chosen
        // unless the session or a pending retry asks for software.
        int decoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        int audioDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();

        String decoderMessage;
        if (!shouldUseSoftwareDecoder()) {
            decoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue();
            audioDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            decoderMessage = "hardware auto selected";
        } else {
            // Opening with the software decoder consumes the retry flag, so later opens fall back
            // to the session setting.
            retryWithSWDecoder = false;
            decoderMessage = "software";
        }

        String drmVersion = mMediaPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
        ItvLog.i(TAG, String.format("Use TelviNex v%s (%s). Selected decoder: %s ",
                mMediaPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK), drmVersion, decoderMessage));

        // The video and audio decoder types are OR-ed into one value for the open parameters.
        decoderType = decoderType | audioDecoderType;
        openParam.setDecoderType(decoderType);
        // Only encrypted content with a CAS server gets DRM here: HLS gets verification info on
        // the player, and other protocols get a license manager carrying the resource's license
        // URL.
        if (mIsEncrypted && ItvEdgeManager.CAS_SERVER != null) {
            if (mProtocol.equals(PlayableResource.Protocol.HLS)) {
                initDRM();
            } else {
                VOOSMPDrmLicenseManager licenseManager = getDrmLicenseManager((String)mPlayableResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL"));
                openParam.setDrmLicenseManager(licenseManager);
            }
        }
        // Applied on every open, after the decoder and DRM choices.
        setupOpenParameters();

        // Cleared before open so closePlayerStream will stop and close this stream; clearing
        // mRequestedVideoUrl keeps doStart from opening the same URL again.
        isPlayerStopped = false;
        mMediaPlayer.open(url, flag, format, openParam);
        mPlayerVideoUrl = url;
        mRequestedVideoUrl = null;

        // Analytics receive the content URL with the content id and the device IP.
        if (analyticsEntriesContainer != null) {
            setAnalyticsEntryContentURl();
            analyticsEntriesContainer.setDeviceIP(StbManager.getIpAddress(mContext));
        }
    }

    /**
     * Builds a license manager for the given URL. An empty URL is stored as a null LA_URL, and
     * custom data and license retriever are left null.
     */
    private VOOSMPDrmLicenseManager getDrmLicenseManager(String licenseUrl) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("DRM_TYPE", 2);
        if ("".equals(licenseUrl)) {
            values.put("LA_URL", null);
        } else {
            values.put("LA_URL", licenseUrl);
        }
        values.put("CUSTOM_DATA", null);
        values.put("LICENSE_RETRIEVER", null);

        VOOSMPDrmLicenseManager mLicenseManager = VOOSMPLicenseManager.newLicenseManager();
        mLicenseManager.addPreference(values);
        return mLicenseManager;
    }

    /**
     * True when the library needed for mProtocol differs from the one set at init, and also when
     * none has been set yet.
     */
    private boolean requestDRMLibraryChange() {
        String newDrmLibrary = PlayableResource.Protocol.DASH.equals(mProtocol) ? CasIdProvider.getDASHDRMLibraryName() : CasIdProvider.getHLSDRMLibraryName();
        return !newDrmLibrary.equals(selectedDRMLibrary);
    }

    /**
     * Does nothing until both the analytics container and the details object exist; playVideo and
     * setDetailsObject both call it, so either order fills the URL in.
     */
    private void setAnalyticsEntryContentURl() {
        if (analyticsEntriesContainer != null && videoDetails != null) {
            analyticsEntriesContainer.setContentUrl(String.format("%s (%s)",
                    mPlayerVideoUrl, videoDetails.getContentId()));
        }
    }

    @Override
    public void destroyPlayer() {
        // Full teardown, including the native destroy().
        uninitPlayer(true, true);
    }

    @Override
    public boolean canStopVideoOnActivityStop() {
        // True only on API levels above 26.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
    }

    @Override
    public boolean isActive() {
        // Active means a player exists, is not stopped and has either an open or a requested URL.
        return mMediaPlayer != null && !isPlayerStopped && (mPlayerVideoUrl != null
                || mRequestedVideoUrl != null);
    }

    @Override
    public boolean isBuffering() {
        return mAudioBufferStart || mVideoBufferStart;
    }

    @Override
    public void uninitPlayer() {
        // Closes the stream and resets state but skips the native destroy().
        this.uninitPlayer(true, false);
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        // Only a changed speed is forwarded to the player.
        if (Float.compare(currentPlaybackSpeed, playbackSpeed) != 0) {
            mMediaPlayer.setAudioPlaybackSpeed(playbackSpeed);
            currentPlaybackSpeed = playbackSpeed;
        }
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        return allowPlaybackSpeed;
    }

    /**
     * The stream is closed first, while the player reference is still set. Analytics export and
     * player features are torn down, destroy() runs only when asked, and all per-player flags are
     * reset so the next initPlayer starts clean.
     */
    protected void uninitPlayer(boolean closeStream, boolean destroy) {
        if (mMediaPlayer != null) {
            if (closeStream) {
                closePlayerStream();
            }
            if (appAnalyticsExport != null) {
                appAnalyticsExport.destroy();
            }
            destroyPlayerFeatures();
            if (destroy) {
                mMediaPlayer.destroy();
            }
            mMediaPlayer = null;
            mIsSuspended = false;
            mSuspendOccurred = false;
            mErrorOccurred = false;
            mIsSurfaceSet = false;
            mIsMuted = false;
            mIsDrmSet = false;
        }
        // Set after closePlayerStream, which stops and closes an open stream only while unset.
        isPlayerStopped = true;
    }

    /**
     * Detaches the listener so the failing player sends no more events, then picks one outcome: a
     * one-time software decoder retry, a reroute of download failures to the no-internet code, a
     * final error for code 0 or an exhausted counter, or a counted retry. Retries wait counter x
     * 1000 ms, capped by mRetryDelayMaxMillis, so a third retry with a 5000 cap waits 3000 ms.
     */
    @Override
    protected void onError(int what, int extra) {
        ItvLog.d(TAG, "onError()", new RuntimeException());
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnEventListener(null);
        }
        mErrorOccurred = true;
        // Any code from 1 to 67 marks the player for rebuilding on the next setVideoSurface; 0 and
        // larger codes do not.
        isLastErrorRequiringRecreationOfPlayer = (what > 0 && what < 68);
        boolean retryPlayback = true;
        // The software retry happens only on the first error of a sequence, only if the device can
        // change decoders, and only if no software retry is pending.
        if (what == ERROR_CODEC_NOT_SUPPORT && ItvSession.getInstance().canChangePlayerDecoder()
                && retryPlaybackCounter == 0 && !retryWithSWDecoder) {
            retryPlaybackCounter++;
            // When the decoder is reset on every playback, the software choice applies only
            // through retryWithSWDecoder for this retry and is not stored in the session.
            if (!mResetHWDecoder) {
                // remember in session that the software decoder should be used
                ItvSession.getInstance().setSoftwareDecoderEnabled(true, true);
            }
            retryWithSWDecoder = true;
            ItvLog.d(TAG, "Retry playback with software decoder.");
        } else if (what == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue()) {
            ItvLog.d(TAG, "Show internet error on download fail.");
            // Without internet on API 23 and later, the counter is set to its maximum so the
            // re-entered call cannot take the counted retry branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SharedUtils.isConnectedToInternet(mContext)) {
                retryPlaybackCounter = RETRY_PLAYBACK_COUNTER_MAX;
            }
            onError(ERROR_NO_INTERNET_OR_NETWORK_CONNECTION, extra);
            return;
        } else if (what == 0 || retryPlaybackCounter >= RETRY_PLAYBACK_COUNTER_MAX) {
            retryPlayback = false;
        } else {
            retryPlaybackCounter++;
            ItvLog.d(TAG, "Retry playback - " + retryPlaybackCounter + ".");
        }

        if (retryPlayback) {
            retryPlayback(Math.min(retryPlaybackCounter * 1000, mRetryDelayMaxMillis));
        } else {
            // The counter starts again at 0 once the error has been passed on.
            retryPlaybackCounter = 0;
            super.onError(what, extra);
        }
    }

    @Override
    public void setVideoAspectRatio(final float aspectRatio) {
        // The base class receives the ratio even when no player exists or the ratio is 0.
        super.setVideoAspectRatio(aspectRatio);
        if (mMediaPlayer == null || aspectRatio == 0f) {
            return;
        }
        // The ranges are exclusive and map to fixed ratios: about 1.0 to 1:1, 1.33 to 4:3, 1.78 to
        // 16:9, 2.0 to 2:1 and 2.33 to 2.33:1. Any other value, 1.8 itself included, throws
        // UnsupportedOperationException.
        if (aspectRatio > 0.9f && aspectRatio < 1.1f) {
            mMediaPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_11);
        } else if (aspectRatio > 1.3f && aspectRatio < 1.4f) {
            mMediaPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_43);
        } else if (aspectRatio > 1.7f && aspectRatio < 1.8f) {
            mMediaPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_169);
        } else if (aspectRatio > 1.9f && aspectRatio < 2.1f) {
            mMediaPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_21);
        } else if (aspectRatio > 2.3f && aspectRatio < 2.4f) {
            mMediaPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_2331);
        } else {
            throw new UnsupportedOperationException("Unsupported video aspect ratio by TelviNex player: " + aspectRatio);
        }
    }

    /**
     * Attaches a surface: it may rebuild or create the native player, registers as listener, and
     * for a new or not yet set surface resumes or sets it and calls start(). A null surface only
     * detaches.
     */
    @Override
    public void setVideoSurface(Surface surface) {
        boolean surfaceChanged = surface != mSurface;
        this.mSurface = surface;
        if (surface != null && (!TextUtils.isEmpty(mRequestedVideoUrl) || !TextUtils.isEmpty(mPlayerVideoUrl))) {
            // A rebuild is needed after an error in the 1-67 range or when the decoder mode has
            // changed; playback data is saved and restored around destroyPlayer so the stream can
            // be opened again.
            if (isLastErrorRequiringRecreationOfPlayer || lastPlaybackUsedSWDecoder != shouldUseSoftwareDecoder()) {
                isLastErrorRequiringRecreationOfPlayer = false;
                savePlaybackData();
                destroyPlayer();
                restoreSavedPlaybackData();
                lastPlaybackUsedSWDecoder = shouldUseSoftwareDecoder();
            }
            if (mMediaPlayer == null) {
                ItvLog.d(TAG, String.format(Locale.ROOT, "setVideoSurface(): DO INIT PLAYER", surface));
                initPlayer();
            }
            // Registered on every call because onError detaches the listener.
            mMediaPlayer.setOnEventListener(this);
            ItvLog.d(TAG, String.format(Locale.ROOT, "setVideoSurface() do set surface (surface: %s)", surface));
            mSurfaceView = getSurfaceView();
            setVideoAspectRatio(mVideoAspectRatio);
            // Surface work and start() are skipped when the same surface is already set.
            if (surfaceChanged || !mIsSurfaceSet) {
                if (mSurfaceView != null) {
                    // After a partial suspend the player resumes on the view, a player still in
                    // the OPENED state is started again, and the surface change is then reported
                    // as finished.
                    if (mIsSuspended) {
                        mMediaPlayer.resume(mSurfaceView);
                        if (mMediaPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
                            // make sure the player is started
                            ItvLog.d(TAG, "Call start() again due to VO_OSMP_STATE_OPENED state");
                            mMediaPlayer.start();
                        }
                        mMediaPlayer.setSurfaceChangeFinished();
                        mIsSuspended = false;
                    } else if (surfaceChanged) {
                        ItvLog.d(TAG, "setVideoSurface() call, mMediaPlayer.resume(mSurfaceView)");
                        mMediaPlayer.resume(mSurfaceView);
                    }
                } else {
                    // Without a SurfaceView, the raw Surface is given to the player.
                    mMediaPlayer.setSurface(surface);
                }
                mIsSurfaceSet = true;
                start();
                notifyListener(0);
            }
        } else if (surface == null) {
            mIsSurfaceSet = false;
            // With a SurfaceView only the reference is dropped; otherwise the player's surface is
            // cleared.
            if (mSurfaceView != null) {
                mSurfaceView = null;
            } else if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(null);
            }
        }
    }

    @Override
    public void suspend(final int mode) {
        if (mMediaPlayer == null) {
            return;
        }

        // A nonzero position is kept in mPosition and as a bookmark, and the surfaces are dropped,
        // so a later setVideoSurface reattaches them.
        if (isActive()) {
            long currentPosition = getCurrentPosition();
            mSurface = null;
            mSurfaceView = null;

            if (currentPosition != 0) {
                mPosition = currentPosition;
                setBookmark(currentPosition);
            }
        }

        // Partial modes suspend the native player once, guarded by mIsSuspended. SUSPEND_ALL stops
        // the video and releases the tracking stream, restoring the saved playback data afterwards
        // so it survives the stop.
        if (mode != SUSPEND_ALL) {
            if (!mIsSuspended) {
                mIsSuspended = true;
                mMediaPlayer.suspend(false);
                mSuspendOccurred = true;
            }
        } else {
            savePlaybackData();
            stopVideo();
            releaseStream();
            restoreSavedPlaybackData();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume);
    }

    /**
     * Calls tracking releaseStream.
     */
    private void releaseStream() {
        // Only an existing tracking manager is asked to release; an InstantiationException is only
        // logged.
        if (TrackingDataManager.isInstantiated()) {
            try {
                TrackingDataManager.getInstance().releaseStream();
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "Unable to releaseStream", e);
            }
        }
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
        // Every event is logged first, also while the listener is disabled, in which case the log
        // line is marked IGNORED.
        logEvent(nID, nParam1, nParam2, obj);

        // While the listener is disabled, the event is swallowed after logging.
        if (!mEnablePlayerListener) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
        VOOSMPType.VO_OSMP_RETURN_CODE ret;

        switch (nID) {
            // Hard failures are reported and then handed to onError with the player's params.
            case VO_OSMP_CB_ERROR:
            case VO_OSMP_SRC_CB_CONNECTION_FAIL:
            case VO_OSMP_SRC_CB_DRM_FAIL:
            case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
            case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
            case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
            case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
            case VO_OSMP_CB_LICENSE_FAIL:
                processLogglyError(nID, nParam1);
                onError(nParam1, nParam2);
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                // Warnings escalate only for an HTTP 403 or a connection failure in the playlist
                // data.
                if (obj instanceof VOOSMPPlaylistData) {
                    VOOSMPPlaylistData playList = (VOOSMPPlaylistData) obj;
                    if (playList.getErrorType() == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_HTTP_ERROR &&
                            playList.getErrorCode() == 403) {
                        onError(nParam1, nParam2);
                    } else if (playList.getErrorType() == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_CONNECTION_FAIL) {
                        onError(nParam1, nParam2);
                    }
                }
                break;

            case VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL:
                // HTTP download failures are ignored while playing and treated as errors before
                // playback.
                if (mMediaPlayer.getPlayerState() != VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
                    onError(nParam1, nParam2);
                }
                break;

            case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                // Non-positive sizes are ignored.
                if (nParam1 > 0 && nParam2 > 0) {
                    onVideoSizeChanged(nParam1, nParam2);
                }
                break;

            case VO_OSMP_CB_PLAYSTATE_CHANGED:
                notifyListener(9, nParam1, nParam2);
                break;

            case VO_OSMP_SRC_CB_OPEN_FINISHED:
                // Acts only on a successful open with the player in the OPENED state. Restart-TV
                // and recordings do not seek here, though restart-TV at position 0 is set to 1;
                // other non-live content with a saved position seeks first. Playback then starts
                // and subtitles are pushed.
                if (nParam1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                    if (mMediaPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
                        playWatch("OPEN_FINISHED: ");
                        if (isRestartTvStream() || isRecordingOrCUTV()) {
                            if (isRestartTvStream() && mPosition == 0) {
                                mPosition = 1;
                            }
                        } else if (!isLiveTv() && mPosition > 0) {
                            seekTo(mPosition);
                        }
                        ret = mMediaPlayer.start();
                        displayCC();
                        if (ret == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                            notifyListener(8);
                        } else {
                            processLogglyError(ret, "player.start");
                            ItvLog.e(TAG, "VOCommonPlayer.start() failed with error: " + ret);
                            // A failed start is reported with its return code and goes through
                            // onError.
                            onError(ret.getValue(), 0);
                        }
                    }
                }
                break;

            case VO_OSMP_CB_VIDEO_RENDER_START:
                notifyListener(2);
                checkAndSetSubtitleBoundingBox();
                // When resuming restart-TV or a recording, listener code 3 waits for the delayed
                // timer and the seek. The seek uses mPosition, or the content's position times
                // 1000 when mPosition is negative.
                if (isResumingRestartTV() || isRecordingOrCUTV()) {
                    long position = mPosition >= 0 ? mPosition : ((Playable) getCurrentContent()).getPosition() * 1000;
                    delayedStartEventTimer.start(PlaybackUtils.isOngoingRecording(getCurrentContent()), () -> notifyListener(3));
                    seekTo(position);
                } else {
                    notifyListener(3);
                }
                mIsVideoRenderStarted = true;
                break;

            case VO_OSMP_CB_AUDIO_RENDER_START:
                notifyListener(11);
                break;

            case VO_OSMP_CB_SEEK_COMPLETE:
                notifyListener(10);
                // Marks the resume seek as done so the timer can fire, and clears mPosition.
                if (isResumingRestartTV() || isRecordingOrCUTV()) {
                    mPosition = 0;
                    delayedStartEventTimer.setSeekCompleted(true);
                }
                delayedStartEventTimer.checkStart();
                stopPlayWatch();
                break;

            case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
                if (mIsVideoRenderStarted) {
                    // Don't notify until first start
                    notifyListener(2);
                }
                break;

            case VO_OSMP_CB_AUDIO_START_BUFFER:
            case VO_OSMP_CB_VIDEO_START_BUFFER:
                // Audio and video each track their own flag, and listener code 0 is sent on every
                // start.
                if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER) {
                    mVideoBufferStart = true;
                } else {
                    mAudioBufferStart = true;
                }
                notifyListener(0);
                break;

            case VO_OSMP_CB_AUDIO_STOP_BUFFER:
            case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER) {
                    mVideoBufferStart = false;
                } else {
                    mAudioBufferStart = false;
                }

                // Code 1 is sent only when neither audio nor video is still buffering.
                if (!isBuffering()) {
                    notifyListener(1);
                }
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                // Each bitrate change is stored so that the next open can start at that bitrate.
                if ((VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(nParam1)
                        == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE)) {

                    ItvLog.d(TAG, "Set last known bitrate to " + nParam2);

                    PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                            .putInt(KEY_LAST_BITRATE, nParam2)
                            .apply();

                }
                break;

            case VO_OSMP_CB_PLAY_COMPLETE:
                // The bookmark is reset to 0 because the content played to its end.
                setBookmark(0);
                mListener.onPlayComplete();
                stopVideo();
                break;

            case VO_OSMP_CB_CODEC_NOT_SUPPORT:
                // Reported, then mapped to ERROR_CODEC_NOT_SUPPORT, which onError may answer with
                // a software decoder retry.
                processLogglyError(nID, nParam1);
                onError(ERROR_CODEC_NOT_SUPPORT, nParam2);
                break;

            case VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE:
            case VO_OSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE:
                if (mThumbnailHandler != null) {
                    mThumbnailHandler.onUpdated(obj);
                }
                break;

            case VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH:
                if (mThumbnailHandler != null) {
                    // Any result other than FAILED counts as success, and it is passed on together
                    // with nParam1.
                    boolean success = (VOCommonPlayerListener.VO_OSMP_THUMBNAILS_REQUEST_RESULT.valueOf(nParam2)
                            != VOCommonPlayerListener.VO_OSMP_THUMBNAILS_REQUEST_RESULT.VO_OSMP_THUMBNAILS_REQUEST_FAILED);
                    if (!success) {
                        ItvLog.e(TAG, "Failed to download video thumbnails!");
                    }
                    mThumbnailHandler.onThumbnailRequestFinished(success, nParam1);
                }
                break;

            // These failures are only reported and are not treated as errors.
            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
            case VO_OSMP_CB_AUDIO_RENDER_FAIL:
            case VO_OSMP_SRC_CB_CONNECTION_TIMEOUT:
            case VO_OSMP_SRC_CB_NOT_APPLICABLE_MEDIA:
            case VO_OSMP_SRC_CB_DRM_WARNING:
                processLogglyError(nID, nParam1);
                break;

            default:
                break;
        }
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Sends MEDIUM reports with the error code for the listed event types, and license failures
     * are raised to HIGH; any other event sends nothing.
     */
    private void processLogglyError(VO_OSMP_CB_EVENT_ID eventId, int errorCode) {
        if (eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_FAIL
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DOWNLOAD_FAIL
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_REJECTED
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_NOT_SECURE
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_CODEC_NOT_SUPPORT
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_RENDER_FAIL
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_TIMEOUT
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_NOT_APPLICABLE_MEDIA
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_DRM_WARNING
                || eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL) {
            LogglyModel logglyModel = LogglyModel.forPlayer(getPlayerVersion(), getDrmVersion(), sessionDataManager,
                    mVideo, getVideoUrlForReporting(), "" + errorCode, eventId.toString(), "MEDIUM", null);
            if (eventId == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL) {
                logglyModel.error.level = "HIGH";
            }
            logglyClient.send(logglyModel);
        }
    }

    /**
     * Called from logEvent for playlist data; only the listed streaming error types are sent.
     */
    private void processLogglyError(VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE eventId, int errorCode) {
        if (eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_CONNECTION_FAIL
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_RESPONSE_TOOLARGE
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_GET_RESPONSE_TIMEOUT
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_READ_DATA_ERROR
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_OUT_OF_MEMORY
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_REDIRECT_BAD_URL
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_REDIRECT_URL_MISSING
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_DNS_ERROR
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_IO_HTTP_ERROR
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_NOT_SUPPORTED
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_NO_SDK_LICENSE
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_HANDLE_NULL_POINTER
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_VIDEO_OUTPUT_FORBIDDEN
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_INIT_FAIL
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_KEY_FAIL
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_DECRYPT_FAIL
                || eventId == VOOSMPType.VO_OSMP_STREAMING_ERROR_TYPE.VO_OSMP_STREAMING_DRM_UNINIT_FAIL) {
            LogglyModel logglyModel = LogglyModel.forPlayer(getPlayerVersion(), getDrmVersion(), sessionDataManager,
                    mVideo, getVideoUrlForReporting(), "" + errorCode, eventId.toString(), "MEDIUM", null);
            logglyClient.send(logglyModel);
        }
    }

    /**
     * Reports a failed API call by its return code, with the API name and a fixed error code of
     * "0"; return codes outside the list, ERR_NONE among them, send nothing.
     */
    private void processLogglyError(VOOSMPType.VO_OSMP_RETURN_CODE eventId, String apiName) {
        if (eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_OUTMEMORY
                || eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL
                || eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_HTTPS_CA_FAIL
                || eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_PLAYMODE_UNSUPPORT
                || eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_ERROR_DATA
                || eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_DRM_FAIL
                || eventId == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_PLAYLIST_DOWNLOAD_FAIL) {
            LogglyModel logglyModel = LogglyModel.forPlayer(getPlayerVersion(), getDrmVersion(), sessionDataManager,
                    mVideo, getVideoUrlForReporting(), "0", eventId.toString(), "MEDIUM", apiName);
            logglyClient.send(logglyModel);
        }
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nEventCode, int param, Object obj) {
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Sets the CAS server as the verification string, once per native player.
     */
    private void initDRM() {
        if (mIsDrmSet) {
            return;
        }
        VOOSMPVerificationInfo verInfo = new VOOSMPVerificationInfo();
        verInfo.setDataFlag(1);
        verInfo.setVerificationString(ItvEdgeManager.CAS_SERVER);
        mMediaPlayer.setDRMVerificationInfo(verInfo);
        mIsDrmSet = true;
    }

    @Override
    public void setCcEnabled(boolean ccEnabled, boolean skipSave) {
        // The base class stores the setting first, then the player receives it.
        super.setCcEnabled(ccEnabled, skipSave);
        displayCC();
    }

    private void displayCC() {
        if (mMediaPlayer != null) {
            ItvLog.d(TAG, "enableSubtitle: " + mCcEnabled);
            // The player receives the current mCcEnabled first, and the field is then reloaded
            // from the stored setting. The order matters for a caller that passes
            // skipSave=true.
            mMediaPlayer.enableSubtitle(mCcEnabled);
            mCcEnabled = isCCEnabled(mContext);
        }
    }

    private void logEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
        // getEventSeverity returns only 0, 1 or 4, so only the events it lists pass this check.
        int severity = getEventSeverity(nID);
        if (severity < 3) {
            String msg = String.format(Locale.ROOT,
                    "VO_Event %s (name: %s) (value: %d) (param1: %s) (param2: %d), (object: %s)",
                    mEnablePlayerListener ? "" : "IGNORED",
                    nID.name(), nID.getValue(), paramToString(nID, nParam1), nParam2, String.valueOf(obj));

            ItvLog.log(severity, TAG, msg, null);
            msg = null;
            // A second line adds details for known payload types, and playlist data is also
            // reported through processLogglyError.
            if (obj instanceof VOOSMPChunkInfo) {
                VOOSMPChunkInfo info = (VOOSMPChunkInfo) obj;
                msg = String.format(Locale.ROOT,
                        "VO_Event %s (info.errorCode: %d) (info.url: %s)",
                        nID.name(), info.getErrorCode(), info.getURL());
            } else if (obj instanceof voOSChunkInfo) {
                voOSChunkInfo info = (voOSChunkInfo) obj;
                msg = String.format(Locale.ROOT,
                        "VO_Event %s (info.PeriodSequenceNumber: %d) (info.url: %s) (info.startTime: %d) (info.duration: %d)",
                        nID.name(), info.PeriodSequenceNumber(), info.Url(), info.StartTime(), info.Duration());
            } else if (obj instanceof VOOSMPPlaylistData) {
                VOOSMPPlaylistData playList = (VOOSMPPlaylistData) obj;
                msg = String.format(Locale.ROOT,
                        "VO_Event %s (playList.errorType: %s) (playList.errorCode: %d) (playlistType: %s) (url: %s) (newUrl: %s)",
                        nID.name(), playList.getErrorType(), playList.getErrorCode(), playList.getPlaylistType(), playList.getUrl(), playList.getNewUrl());
                processLogglyError(playList.getErrorType(), playList.getErrorCode());
            } else if (obj instanceof voOSChunkSample) {
                voOSChunkSample chunk = (voOSChunkSample) obj;
                msg = String.format(Locale.ROOT,
                        "VO_Event %s (chunk.periodSequenceNumber: %d) (chunk.startTime: %d) (chunk.sampleTime: %d)",
                        nID.name(), chunk.getPeriodSequenceNumber(), chunk.getChunkStartTime(), chunk.getSampleTime());
            }
            if (msg != null) {
                ItvLog.log(severity, TAG, msg, null);
            }
        }
    }

    /**
     * Adaptive streaming events show their param as the enum name followed by the raw value in
     * brackets; other events show only the number.
     */
    private static String paramToString(VO_OSMP_CB_EVENT_ID eventID, int param) {
        Object value;
        switch (eventID) {
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                value = VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(param);
                break;
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                value = VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.valueOf(param);
                break;
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                value = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param);
                break;
            default:
                return String.valueOf(param);
        }
        return String.format(Locale.ROOT, "%s(%d)", value, param);
    }

    // log level for an event, keyed by the event's ordinal
    private static int getEventSeverity(VO_OSMP_CB_EVENT_ID eventId) {
        // Reordering the enum changes which events are logged. Ordinal 77 gets 1, the listed
        // ordinals get 0, and everything else gets 4, which logEvent drops.
        switch (eventId.ordinal()) {
            case 0:
            case 11:
            case 21:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 69:
            case 70:
            case 76:
                return 0;

            case 77:
                return 1;

            default:
                return 4;
        }
    }

    /**
     * Reads text from a raw resource through LayoutUtils; a null result becomes empty, and
     * anything else is trimmed.
     */
    private String getLicenseKey(int resID) {
        String key = LayoutUtils.getFromStream(mContext, mContext.getResources().openRawResource(resID), 31);
        return key == null ? "" : key.trim();
    }

    @Override
    public String getPlayerVersion() {
        if (mMediaPlayer == null) {
            return "VO";
        }
        return "VO " + mMediaPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
    }

    @Override
    public String getDrmVersion() {
        // Null without a player.
        if (mMediaPlayer == null) {
            return null;
        }
        String drmVersion = mMediaPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
        return drmVersion;
    }

    private boolean isThumbnailsAvailable() {
        return mMediaPlayer != null && mMediaPlayer.isThumbnailAvailable();
    }

    @Override
    protected void notifyListenerOnMainThread(int type, int arg1, int arg2) {
        super.notifyListenerOnMainThread(type, arg1, arg2);
        // Code 3 requests thumbnails and then falls through to reset the display, as code 10 does.
        switch (type) {
            case 3:
                requestThumbnails();
                // fall through
            case 10:
                // reset thumbnails view
                if (mThumbnailDisplayController != null) {
                    mThumbnailDisplayController.resignActive();
                }
                break;
        }
    }

    @Override
    public byte[][] getThumbnailsData() {
        // Assumes that requestThumbnails has already created the handler.
        return mThumbnailHandler.getThumbnailsData();
    }

    @Override
    public void setSeekData(SeekData seekData) {
        // Any old thumbnail chain was built for the previous seek data, so it is cancelled before
        // a new one is requested.
        super.setSeekData(seekData);
        if (mThumbnailRequester != null) {
            mThumbnailRequester.cancel();
            mThumbnailRequester = null;
            mThumbnailHandler = null;
            if (mThumbnailDisplayController != null) {
                mThumbnailDisplayController.resignActive();
                mThumbnailDisplayController = null;
            }
        }

        if (null != seekData) {
            requestThumbnails();
        }
    }

    @Override
    public PlayerContentDownloader getPlayerContentDownloader() {
        // Created lazily and cached; when no player exists, one is initialised first.
        if (playerContentDownloader == null) {
            if (mMediaPlayer == null) {
                initPlayer();
            }

            playerContentDownloader = new PlayerContentDownloaderImpl(mContext, logglyClient,
                    this, sessionDataManager);
        }
        return playerContentDownloader;
    }

    private void requestThumbnails() {
        // Skipped when the play mode does not allow thumbnails, when a requester already exists,
        // without seek data, or when the player has no thumbnails.
        if (!shouldRequestThumbnails()) {
            ItvLog.d(TAG, "requestThumbnails() skipped for playMode: %s.", getMode());
            return;
        }

        if (mThumbnailRequester == null && getSeekData() != null && isThumbnailsAvailable()) {
            ItvLog.d(TAG, "requestThumbnails() started.");
            // The handler feeds results to the requester, to mThumbnailListener and, for an
            // ImageView, to the display controller; request() runs only after all of them are
            // wired.
            mThumbnailRequester = new BatchRangedThumbnailRequester(mMediaPlayer, this,
                    getNumberOfBatches(), mSeekData);

            mThumbnailHandler = new EmbeddedThumbnailHandler(mContext, mSeekData, mMediaPlayer, this);
            mThumbnailHandler.addRequestFinishListener(mThumbnailRequester);
            mThumbnailHandler.addRequestFinishListener(new ThumbnailRequestResultListener() {
                @Override
                public void onThumbnailRequestResultUpdated(int keyFrameIndex, byte[] image) {
                    if (mThumbnailListener != null) {
                        mThumbnailListener.thumbnailReceived(keyFrameIndex, image);
                    }
                }

                @Override
                public void onThumbnailRequestResultFinished(boolean success, long requestId) {
                }
            });

            View thumbnailView = getThumbnailView();
            // A display controller is created only when the thumbnail view is an ImageView.
            if (thumbnailView instanceof ImageView) {
                mThumbnailDisplayController = new ThumbnailDisplayController(thumbnailView.getContext(),
                        mSeekData, mThumbnailHandler.getThumbnailsData(), mThumbnailRequester);
                mThumbnailHandler.addRequestFinishListener(mThumbnailDisplayController);
                mThumbnailDisplayController.setThumbnailView((ImageView) thumbnailView);

                if (mIsTrackingUserSeek) {
                    // a user seek is already in progress, so update the image view right away
                    mThumbnailDisplayController.onStartTrackingTouch();
                }
            }

            mThumbnailRequester.request();
        }
    }

    @Override
    public void onUserSeekStarted() {
        super.onUserSeekStarted();

        if (mThumbnailDisplayController != null) {
            mThumbnailDisplayController.onStartTrackingTouch();
        }
    }

    @Override
    public void onUserSeekPositionChanged(long position) {
        if (mThumbnailDisplayController != null && !mThumbnailDisplayController.onUserSeekPositionChanged(position)) {
            // information for further positions will be requested only if keyFrame can not be proceeded instantly
            if (mThumbnailRequester != null) {
                mThumbnailRequester.onProgressChanged(position);
            }
        }
    }

    @Override
    public void onUserSeekFinished(boolean applySeek) {
        super.onUserSeekFinished(applySeek);

        if (mThumbnailDisplayController != null) {
            mThumbnailDisplayController.onStopTrackingTouch();
        }
    }

    @Override
    public void setAnalyticsListener(AnalyticsListener listener) {
        super.setAnalyticsListener(listener);

        // Forwarded only when player analytics are supported.
        if (this.analyticsEntriesContainer != null) {
            this.analyticsEntriesContainer.setAnalyticsListener(listener);
        }
    }

    @Override
    public void setDetailsObject(CommonInfo details) {
        super.setDetailsObject(details);
        // Refreshes the content URL now that the content id may be available.
        setAnalyticsEntryContentURl();
    }

    @Override
    public void resetAnalytics() {
        super.resetAnalytics();
        if (this.analyticsEntriesContainer != null) {
            this.analyticsEntriesContainer.reset();
        }
    }

    @Override
    public String getMediaMelon() {
        // Not supported
        return null;
    }

    private boolean shouldUseSoftwareDecoder() {
        // A pending codec retry forces the software decoder even when the session prefers
        // hardware.
        return retryWithSWDecoder || ItvSession.getInstance().isSoftwareDecoderEnabled();
    }

    private int getNumberOfBatches() {
        // one batch per 140 seconds of content
        int batches = (int) getDuration() / 140000;
        // The int cast applies before the division: 600000 ms gives 4 batches, and 100000 ms gives
        // 0, which becomes 1.
        return batches <= 0 ? 1 : batches;
    }
}
