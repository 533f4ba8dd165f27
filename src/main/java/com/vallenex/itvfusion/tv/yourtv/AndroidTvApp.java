/*
 * Application object for the TV build that tracks activity visibility, routes incoming push
 * notifications, parks a MinervaPlayer between activities and rechecks parental restrictions while
 * the app is in the background. Activity lifecycle callbacks keep a count of started
 * SingleActivity instances, a resumed flag for the push-notification screen and a list of created
 * activity names, and notification handling reads the first two to decide whether to show, cache
 * or drop a payload. holdPlayer parks a suspended player in a weak reference and takePlayer hands
 * it to the next activity. When the last visible activity stops, blockRestricted schedules a
 * PlaybackHandler recheck that calls back into onParentalCheck, which on success schedules the
 * next check and on a restriction finishes the stored activity.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.analytics.GoogleAnalyticsManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.PlayerFeatures;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.pushnotifications.PushNotificationsHandler;
import com.vallenex.android.pushnotifications.PushNotificationsListener;
import com.vallenex.android.third_party.dynatrace.DynatraceInitializerImpl;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.PushNotificationActivity;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidTvApp extends ItvFusionApp implements PlaybackHandler.ParentalChecker {
    private static final String TAG = "AndroidTvApp";
    private static LockParentalHandler lockParentalHandler;
    private WeakReference<MinervaPlayer> holdPlayer = new WeakReference<>(null);
    private WeakReference<Activity> mainActivity;
    private PlaybackHandler mPlaybackHandler;
    private boolean isPushNotificationActivityConsideredAsShown;
    private volatile int mSingleActivityInstances;
    private AtomicBoolean isPushNotificationActivityActive = new AtomicBoolean();
    private List<String> activityNamesList = new ArrayList<>();
    private GoogleAnalyticsManager mGoogleAnalytics = null;

    /**
     * Keeps notification processing off the main thread: a callback on the main looper is
     * resubmitted as a medium-priority task on the session's network pipeline, while a callback on
     * any other thread is processed in place.
     */
    private PushNotificationsListener pushNotificationsListener = new PushNotificationsListener() {
        @Override
        public void onNotificationReceived(PushNotificationsHandler pushNotificationsHandler, final PushNotificationPayload pushNotificationPayload) {
            ItvLog.d("DebugPushNotifications", "notification received on thread: " + Thread.currentThread());
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ItvSession.getInstance().getBus().network.submit(new Pipeline.Task(() -> {
                    processNotificationReceived(pushNotificationsHandler, pushNotificationPayload);
                    return null;
                }, Pipeline.Priority.MEDIUM));
            } else {
                processNotificationReceived(pushNotificationsHandler, pushNotificationPayload);
            }
        }
    };

    /**
     * Chooses one of three outcomes. If a SingleActivity is started or the handler allows
     * background display, the payload is cached and shown. Otherwise, if the handler wants it on
     * next launch, it is only cached. In every other case it is dropped. Display is posted to
     * mHandler rather than run on the calling thread.
     */
    private void processNotificationReceived(PushNotificationsHandler pushNotificationsHandler, final PushNotificationPayload pushNotificationPayload) {
        if (isSingleActivityActive() || pushNotificationsHandler.shouldShowNotificationWhenOnBackground()) {
            PushNotificationsCache.getInstance().save(pushNotificationPayload);
            // don't show the notification if the push notification activity is already active
            if (!isPushNotificationActivityActive.get()) {
                mHandler.post(() -> NotificationConfig.showNotification(currentActivity, pushNotificationPayload));
            }
        } else if (!isSingleActivityActive() && pushNotificationsHandler.shouldShowNotificationOnNextLaunch()) {
            PushNotificationsCache.getInstance().save(pushNotificationPayload);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // Runs before onCreate, so the service locator exists before onCreate or any activity asks
        // it for services.
        AtvServiceLocator.initialize();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before push notifications are initialised, so the activity counters read by
        // processNotificationReceived are maintained from the start.
        registerActivityLifecycleCallbacks(activityLifeCycleCallbacks);

        PushNotifications.init(this, BuildConfig.PUSH_NOTIFICATIONS_ON_BACKGROUND_POLICY, pushNotificationsListener);

        RemoteControllerKeyHandler.init();

        BrandingRemoteKeyTransformer.init(this);

        ErrorStringHelper.init(this);

        new DynatraceInitializerImpl().init();

        mGoogleAnalytics = new GoogleAnalyticsManager(this, mSession.getAnalytics(), 0, getDeviceType());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        ItvLog.d(TAG, "onTrimMemory level=" + level);

        final ItvSession ins = ItvSession.getInstance();
        // The session may not exist yet or may have no image manager, and either case skips the
        // purge; otherwise the purge runs for every trim level.
        if (ins != null) {
            ImageCacher imageManager = ins.getImageManager();
            if (imageManager != null) {
                ItvLog.d(TAG, "onTrimMemory - Purge in-memory image cache");
                imageManager.purgeCache();
            }
        }
    }

    @Override
    public void initPlayerFeatures() {
        super.initPlayerFeatures();
        // The decoder-type preference stays enabled only if it already was and the device is not a
        // Fire TV; this line never switches it on.
        PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled = PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled && !TvUtils.isFireTV(this);
        mHandler.post(PlayerFeatures::loadNativeLibs);

        IntentWithKeyCodeHelper.init(this);
    }

    public void clear() {
        AtvServiceLocator.getInstance().clear();
    }

    private ActivityLifecycleCallbacks activityLifeCycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Names are stored in creation order so getLastCreatedActivityName can return the
            // newest one. On destroy, remove drops the first matching name: creating A, B, A and
            // then destroying either A leaves [B, A].
            activityNamesList.add(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof SingleActivity) {
                // Paired with the decrement in onActivityStopped, so the count stays above zero
                // only while some SingleActivity is between start and stop, which
                // isSingleActivityActive reports.
                mSingleActivityInstances++;
                setPushNotificationActivityConsideredAsShown(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof PushNotificationActivity) {
                // Set while the push-notification screen is resumed so processNotificationReceived
                // does not post another notification over it; the paused callback clears it.
                isPushNotificationActivityActive.set(true);
                isPushNotificationActivityConsideredAsShown = false;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof PushNotificationActivity) {
                isPushNotificationActivityActive.set(false);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof SingleActivity) {
                mSingleActivityInstances--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityNamesList.remove(activity.getClass().getSimpleName());
        }
    };

    @Override
    protected ItvSession createSession() {
        // A set, so each feature appears once. Recommendations are always offered, and purchases
        // only off Fire TV and when the enable_in_app_purchases resource is true.
        final Collection<ServicePackage.Feature> featureList = new HashSet<>();
        featureList.add(ServicePackage.Feature.MXRECOMMENDATIONS);
        if (!TvUtils.isFireTV(this) && getResources().getBoolean(R.bool.enable_in_app_purchases)) {
            featureList.add(ServicePackage.Feature.PURCHASE_ALLOWED);
        }

        EpgDataManager.setDefaultScheduleBrowseClass(AndroidTvSchedule.class);

        return new ItvSession(this, getDeviceType(), featureList, false, new CasIdProvider());
    }

    public static AndroidTvApp getInstance() {
        return (AndroidTvApp) INSTANCE;
    }

    /**
     * A null player is ignored and any previously parked player stays. Otherwise the player is
     * held only weakly, so it can be collected if nothing else refers to it, and it is fully
     * suspended and detached.
     */
    public void holdPlayer(MinervaPlayer player, Activity activity) {
        if (null != player) {
            holdPlayer = new WeakReference<>(player);
            doSuspend(MinervaPlayer.SUSPEND_ALL);
        }
    }

    private void doSuspend(int minervaPlayerStateMode) {
        final MinervaPlayer player = holdPlayer.get();
        if (null != player) {
            player.suspend(minervaPlayerStateMode);
            player.onAttach(null);
        }

    }

    public MinervaPlayer takePlayer(Activity newActivity) {
        MinervaPlayer ret = holdPlayer.get();
        if (null == ret) {
            return null;
        }
        // A player still attached to a different activity is suspended but keeps its audio before
        // it moves.
        if (null != ret.getActivity() && ret.getActivity() != newActivity) {
            doSuspend(MinervaPlayer.SUSPEND_KEEP_AUDIO);
        }
        // Clearing the reference makes this a one-time handoff: a second call returns null until
        // holdPlayer parks a player again.
        holdPlayer = new WeakReference<>(null);
        ret.onAttach(newActivity);
        return ret;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        // Only when no activity remains visible is getSuicidal called and, if a player is parked,
        // a parental recheck scheduled for its current content.
        if (activityLifetimeCountVisible == 0) {
            getSuicidal();
            MinervaPlayer player = holdPlayer.get();
            if (player != null) {
                blockRestricted(activity, player.getCurrentContent());
            }
        }
        ItvLog.d(TAG, "activityLifetimeCountVisible: " + activityLifetimeCountVisible);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        ItvLog.i(TAG, "Starting main activity for app '%s', version: %s, package name: %s, activity: %s",
                getString(R.string.app_name), BuildConfig.VERSION_NAME, getPackageName(), activity.getClass().getSimpleName());
        // Returning to the activity stored for the recheck means the app is visible again, so the
        // pending check is cancelled and the reference cleared.
        if (mainActivity != null && activity == mainActivity.get()) {
            mainActivity = null;
            getPlaybackHandler().cancelParentalCheck();
        }
        keepAlive();
    }

    /**
     * Does nothing without a parked player or content. Otherwise it remembers the activity weakly
     * for onParentalCheck and starts a recheck in the player's mode. onParentalCheck calls back
     * here on success, so checks repeat while the app stays in the background.
     */
    private void blockRestricted(Activity activity, CommonInfo commonInfo) {
        MinervaPlayer player = holdPlayer.get();
        if (player == null) {
            return;
        }
        if (commonInfo != null) {
            ItvLog.d(TAG, "Schedule parental recheck content: " + commonInfo);
            mainActivity = new WeakReference<>(activity);
            getPlaybackHandler().startParentalRecheck(commonInfo, player.getMode());
        }
    }

    private PlaybackHandler getPlaybackHandler() {
        if (mPlaybackHandler == null) {
            // Created on first use with this app as its ParentalChecker, so its checks arrive in
            // onParentalCheck.
            mPlaybackHandler = new PlaybackHandler(this);
        }
        return mPlaybackHandler;
    }

    @Override
    public void onParentalCheck(CommonInfo commonInfo) {
        Activity mainActivity = AndroidTvApp.this.mainActivity.get();
        // If the stored activity has been collected there is nothing to finish, so the check ends
        // here.
        if (mainActivity == null) {
            return;
        }

        // Carries the ManagerHolder from the first stage of the chain to the playback-details
        // stage.
        final AtomicReference<ManagerHolder> holderRef = new AtomicReference<>();

        CommonInfo channel = FullScreenPlaybackInfo.getChannel(commonInfo);
        // When the content belongs to a channel, the channel's restriction is checked; otherwise
        // the content's own restriction is checked.
        CommonInfo program = channel != null ? channel : commonInfo;
        // Each of three stages fails the chain on a restriction: check the channel or content,
        // load its playback details through the holder's edge, then check those details again.
        ItvSession.getInstance().home()
                .also(holder -> {
                    holderRef.set(holder);
                    return checkParental(program);
                })
                .also(content -> holderRef.get().edge.createPlaybackDetailsPromise(content))
                .also(AndroidTvApp::checkParental)
                .subscribe(new Promise.UICallback<CommonInfo>(mainActivity) {
                    @Override
                    protected void onArrival(CommonInfo commonInfo) {
                        ItvLog.d(TAG, "Parental is not restricted for content: " + commonInfo);
                        blockRestricted(mainActivity, commonInfo);
                    }

                    @Override
                    protected void onError(Exception e) {
                        // Only a ParentallyRestrictedException with a player still parked closes
                        // the activity; any other error leaves it open and schedules no further
                        // check.
                        if (holdPlayer.get() != null && (e instanceof ParentallyRestrictedException)) {
                            mainActivity.finish();
                        }
                    }
                });
    }

    private static Promise<CommonInfo> checkParental(CommonInfo commonInfo) {
        ItvLog.d(TAG, "checkParental(), program: " + commonInfo);
        // A null item counts as restricted, so missing data fails the check instead of passing it.
        if (commonInfo == null || commonInfo.isRestricted()) {
            return Promise.forError(new ParentallyRestrictedException(null));
        }
        return Promise.forValue(commonInfo);
    }

    @Override
    protected void onSepuko() {
        holdPlayer.get();
        super.onSepuko();
    }

    public synchronized boolean isSingleActivityActive() {
        return mSingleActivityInstances > 0;
    }

    public void setPushNotificationActivityConsideredAsShown(boolean isPushNotificationActivityConsideredAsShown) {
        this.isPushNotificationActivityConsideredAsShown = isPushNotificationActivityConsideredAsShown;
    }

    public boolean isPushNotificationActivityConsideredAsShown() {
        return isPushNotificationActivityConsideredAsShown;
    }

    private DeviceFollowData.DeviceType getDeviceType() {
        return DeviceFollowData.DeviceType.ANDROID_TV;
    }

    private static LockParentalHandler getLockParentalHandler() {
        if (lockParentalHandler == null) {
            lockParentalHandler = new LockParentalHandler();
        }
        return lockParentalHandler;
    }

    public static void cancelLockParentalCheck() {
        getLockParentalHandler().cancelLockParentalCheck();
    }

    public static void startLockParentalCheck(int playbackMode) {
        getLockParentalHandler().startLockParentalCheck(playbackMode);
    }

    public String getLastCreatedActivityName() {
        if (activityNamesList.size() > 0) {
            return activityNamesList.get(activityNamesList.size() - 1);
        }
        return null;
    }
}
