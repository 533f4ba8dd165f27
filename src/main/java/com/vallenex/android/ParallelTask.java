package com.vallenex.android;

import com.vallenex.android.utils.async.Pipeline;

/**
 * Runs doInBackground with the given parameters on a background thread.
 */
public abstract class ParallelTask<Params, Progress, Result> {
    private static final Pipeline WORKERS = new Pipeline("ParallelTask", 4);

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final void exec(Params... params) {
        WORKERS.submit(new Pipeline.Task<>(() -> doInBackground(params), Pipeline.Priority.MEDIUM));
    }
}
