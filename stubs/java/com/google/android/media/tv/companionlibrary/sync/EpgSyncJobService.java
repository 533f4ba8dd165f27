// Stand-in for the TV companion library's sync job: a JobService that asks the app for its channels and their
// programs of a time window and writes them through the ContentResolver into TvContract's channels and programs
// of the app's TV input. Only the members the app calls, written from its calls.
package com.google.android.media.tv.companionlibrary.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class EpgSyncJobService extends JobService {
    private static final String TAG = "EpgSyncJobService";
    private static final String PREFERENCES = "epg_sync";
    private static final String KEY_INPUT_ID = "input_id";
    private static final String KEY_SYNC_DURATION = "sync_duration";
    private static final int PERIODIC_SYNC_JOB_ID = 0;
    private static final int REQUEST_SYNC_JOB_ID = 1;
    private static final long SYNC_PERIOD = TimeUnit.HOURS.toMillis(12);
    private static final long PERIODIC_SYNC_DURATION = TimeUnit.DAYS.toMillis(1);

    /** The app's channels; the sync keeps the provider as it is when the list is empty. */
    public abstract List<Channel> getChannels();

    /** The channel's programs in the window; an empty list keeps the channel's programs as they are. */
    public abstract List<Program> getProgramsForChannel(Uri channelUri, Channel channel, long startMs, long endMs);

    /** Syncs every SYNC_PERIOD the programs of the day ahead, also after a reboot. */
    public static void setUpPeriodicSync(Context context, String inputId, ComponentName jobServiceComponent) {
        schedule(context, inputId, new JobInfo.Builder(PERIODIC_SYNC_JOB_ID, jobServiceComponent)
                .setPeriodic(SYNC_PERIOD).setPersisted(true), PERIODIC_SYNC_DURATION);
    }

    /** Syncs the programs of the next syncDuration milliseconds as soon as there is a network. */
    public static void requestImmediateSync(Context context, String inputId, long syncDuration, ComponentName jobServiceComponent) {
        schedule(context, inputId, new JobInfo.Builder(REQUEST_SYNC_JOB_ID, jobServiceComponent), syncDuration);
    }

    /** The input id is kept for the jobs. */
    private static void schedule(Context context, String inputId, JobInfo.Builder job, long syncDuration) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_INPUT_ID, inputId).apply();
        PersistableBundle extras = new PersistableBundle();
        extras.putLong(KEY_SYNC_DURATION, syncDuration);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.schedule(job.setExtras(extras).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()) != JobScheduler.RESULT_SUCCESS) {
            Log.w(TAG, "Could not schedule the EPG sync of " + inputId);
        }
    }

    /** Syncs on a thread of its own; the app's calls may wait for its data. */
    @Override
    public boolean onStartJob(final JobParameters params) {
        final long duration = params.getExtras().getLong(KEY_SYNC_DURATION, PERIODIC_SYNC_DURATION);
        new Thread(() -> {
            try {
                sync(duration);
            } catch (RuntimeException e) {
                Log.w(TAG, "EPG sync failed", e);
            }
            jobFinished(params, false);
        }, TAG).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Updates the input's channels matched by original network id, inserts the new ones and deletes
     * those gone, then replaces each channel's programs with those of the window from now.
     */
    private void sync(long duration) {
        List<Channel> channels = getChannels();
        String inputId = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_INPUT_ID, null);
        if (inputId == null || channels.isEmpty()) {
            Log.i(TAG, "Nothing to sync for " + inputId);
            return;
        }
        ContentResolver resolver = getContentResolver();
        Map<Long, Long> rows = new HashMap<>();
        try (Cursor cursor = resolver.query(TvContract.buildChannelsUriForInput(inputId),
                new String[]{TvContract.Channels._ID, TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                rows.put(cursor.getLong(1), cursor.getLong(0));
            }
        }
        long start = System.currentTimeMillis();
        int programCount = 0;
        for (Channel channel : channels) {
            Long rowId = rows.remove(channel.getOriginalNetworkId());
            Uri channelUri;
            if (rowId != null) {
                channelUri = TvContract.buildChannelUri(rowId);
                resolver.update(channelUri, channel.toContentValues(inputId), null, null);
            } else {
                channelUri = resolver.insert(TvContract.Channels.CONTENT_URI, channel.toContentValues(inputId));
            }
            storeLogo(resolver, channelUri, channel.getChannelLogo());
            List<Program> programs = getProgramsForChannel(channelUri, channel, start, start + duration);
            if (!programs.isEmpty()) {
                ContentValues[] values = new ContentValues[programs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = programs.get(i).toContentValues(ContentUris.parseId(channelUri));
                }
                resolver.delete(TvContract.buildProgramsUriForChannel(channelUri), null, null);
                programCount += resolver.bulkInsert(TvContract.Programs.CONTENT_URI, values);
            }
        }
        for (long rowId : rows.values()) {
            resolver.delete(TvContract.buildChannelUri(rowId), null, null);
        }
        Log.i(TAG, "Synced " + channels.size() + " channels and " + programCount + " programs of " + inputId);
    }

    /** Copies the logo image from its URL to the channel's logo in the provider. */
    private static void storeLogo(ContentResolver resolver, Uri channelUri, String logoUrl) {
        if (logoUrl == null || logoUrl.isEmpty()) {
            return;
        }
        try (InputStream in = new URL(logoUrl).openStream();
             OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(channelUri))) {
            in.transferTo(out);
        } catch (IOException e) {
            Log.w(TAG, "The logo " + logoUrl + " was not stored: " + e);
        }
    }
}
