/*
 * Turns a promise's asynchronous outcome into a blocking result. A one-shot latch is released by
 * the callback once it has stored the value or error. The waiting thread then returns the value,
 * or throws the error wrapped in ExecutionException.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits on the calling thread for the outcome of a promise.
 */
public class SyncAdapter<T> {
    private final Promise<T> promise;
    private final CountDownLatch arrived = new CountDownLatch(1);
    private volatile T value;
    private volatile Exception error;

    public SyncAdapter(Promise<T> promise) {
        this.promise = promise;
    }

    public static <T> T valueForPromise(Promise<T> promise) throws InterruptedException, ExecutionException {
        SyncAdapter<T> adapter = new SyncAdapter<>(promise);
        adapter.promise.subscribe(adapter.callback);
        // Waits with no time limit; the countDown after the two writes makes both visible once
        // await returns.
        adapter.arrived.await();
        return adapter.outcome();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        promise.subscribe(callback);
        if (!arrived.await(timeout, unit)) {
            // Removes the callback from the promise before reporting the timeout.
            promise.unsubscribe(callback);
            throw new TimeoutException("No outcome of " + promise + " within " + timeout + " " + unit);
        }
        return outcome();
    }

    private final Promise.Callback<T> callback = (v, e) -> {
        value = v;
        error = e;
        arrived.countDown();
    };

    private T outcome() throws ExecutionException {
        // A non-null error wins even if a value was also passed.
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }
}
