package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.io.File;

/**
 * Clears what the app keeps of the signed-in user: the login preferences, the saved login and the
 * caches. It runs as a job, so a cleanup scheduled before the user unlocks runs once the user's
 * storage is open.
 */
public class DataCleanupService extends JobService {
    private static final String TAG = "DataCleanupService";
    private static final int JOB_ID = 7001;

    public static void scheduleDataCleanup(Context context, String reason) {
        ItvLog.d(TAG, "Data cleanup scheduled: " + reason);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, DataCleanupService.class))
                .setOverrideDeadline(0)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        ItvLog.d(TAG, "Cleaning the user's data");
        SingleActivity.clearLoginPreferences(this);
        ItvSession.getInstance().clearLoginData();
        delete(getCacheDir(), false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self && !file.delete()) {
            ItvLog.w(TAG, "Not deleted: " + file);
        }
    }
}
