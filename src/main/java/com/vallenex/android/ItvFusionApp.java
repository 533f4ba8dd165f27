package com.vallenex.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.vendors.VendorInfo;

/**
 * Base application: owns the session, counts the visible activities and ends the process after it
 * has stayed in the background for SEPUKO_DELAY_MILLIS.
 */
public abstract class ItvFusionApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ItvFusionApp";
    private static final long SEPUKO_DELAY_MILLIS = 4 * 60 * 60 * 1000L;

    protected static ItvFusionApp INSTANCE;

    protected Handler mHandler;
    protected ItvSession mSession;
    protected Activity currentActivity;
    protected int activityLifetimeCountVisible;
    private CommonInfo selectedMovie;
    private final Runnable suicidal = this::onSepuko;

    public static ItvFusionApp getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        mHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(this);
        VendorInfo.getImpl().init(this);
        mSession = createSession();
        initPlayerFeatures();
    }

    protected abstract ItvSession createSession();

    /** Hook for the player flavor's start-up work (settings, native libraries), run once in onCreate(). */
    public void initPlayerFeatures() {
    }

    /** No activity of the app is visible: the user left it (until an activity starts again). */
    public boolean isInBackground() {
        return activityLifetimeCountVisible == 0;
    }

    public CommonInfo getSelectedMovie() {
        return selectedMovie;
    }

    public void setSelectedMovie(CommonInfo selectedMovie) {
        this.selectedMovie = selectedMovie;
    }

    /** Schedules the end of the process; keepAlive() cancels it. */
    protected Runnable getSuicidal() {
        mHandler.removeCallbacks(suicidal);
        mHandler.postDelayed(suicidal, SEPUKO_DELAY_MILLIS);
        return suicidal;
    }

    protected void keepAlive() {
        mHandler.removeCallbacks(suicidal);
    }

    protected void onSepuko() {
        ItvLog.i(TAG, "In the background for too long, ending the process");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityLifetimeCountVisible++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityLifetimeCountVisible--;
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
