/*
 * Exercises Promise in four ways: value chains through then and also, and an error skipping the
 * stages after it. forLater promises are subscribed before and after they resolve. UICallback
 * delivery is posted to the main thread and dropped once its activity has finished. Lazy promises
 * run on a Pipeline and are read with SyncAdapter. recorder appends values and errors to one list,
 * so order and kind are asserted together.
 */
package com.vallenex.android.utils.async;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    private final List<Object> received = new ArrayList<>();

    private Promise.AbstractCallback<Object> recorder() {
        return new Promise.AbstractCallback<Object>() {
            @Override
            protected void onArrival(Object value) {
                received.add(value);
            }

            @Override
            protected void onError(Exception e) {
                received.add(e);
            }
        };
    }

    @Test
    public void chainsValuesAndStopsAtTheFirstError() {
        // then turns 2 into 20, and also maps 20 to a promise of 21, so the single delivery is 21.
        Promise.<Integer>forValue(2).then(x -> x * 10).also(x -> Promise.forValue(x + 1)).subscribe(recorder());
        assertEquals(List.of(21), received);

        Exception failure = new IllegalStateException("no");
        // The failed promise reaches the recorder as an error, at index 1 after the 21 from the
        // first chain.
        Promise.forValue(1).also(x -> Promise.forError(failure)).also(x -> {
            fail("a failed stage must not run the next one");
            return null;
        }).subscribe(recorder());
        assertSame(failure, received.get(1));
    }

    @Test
    public void laterPromiseDeliversToEarlyAndLateSubscribers() {
        // Subscribed before resolve, it gets nothing until resolve; after that both the early and
        // the late subscriber get the value.
        Promise<String> later = Promise.forLater();
        later.subscribe(recorder());
        assertTrue(received.isEmpty());
        later.resolve(Promise.forValue("ready"));
        later.subscribe(recorder());
        assertEquals(List.of("ready", "ready"), received);
    }

    @Test
    public void uiCallbackArrivesOnTheMainThreadOnlyWhileItsActivityLives() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<Thread> threads = new ArrayList<>();
        Promise.forValue("a").subscribe(new Promise.UICallback<String>(controller.get()) {
            @Override
            protected void onArrival(String value) {
                threads.add(Thread.currentThread());
            }
        });
        // UICallback posts its delivery, so the list stays empty until the main looper is idled
        // and then holds the looper's thread.
        assertTrue("delivery is posted, not inline", threads.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);

        Promise<String> later = Promise.forLater();
        later.subscribe(new Promise.UICallback<String>(controller.get()) {
            @Override
            protected void onArrival(String value) {
                fail("a finished activity gets no callback");
            }
        });
        // The activity finishes before resolve, so a delivery during idle would run fail in the
        // callback.
        controller.get().finish();
        later.resolve(Promise.forValue("b"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lazyPromiseRunsOnThePipelineAndSyncAdapterReportsItsError() throws Exception {
        // lazy's supplier runs on this pipeline instead of the test thread, and valueForPromise
        // blocks until the result arrives.
        Pipeline pipeline = new Pipeline("test", 1);
        Promise<Thread> lazy = Promise.forLater(pipeline, () -> Promise.forValue(Thread.currentThread()));
        Thread worker = SyncAdapter.valueForPromise(lazy);
        assertTrue(worker != Thread.currentThread());

        Exception failure = new IllegalArgumentException("bad");
        try {
            SyncAdapter.valueForPromise(Promise.forLater(pipeline, () -> {
                throw failure;
            }));
            fail();
        } catch (ExecutionException e) {
            // The supplier's exception reaches the caller as the cause of an ExecutionException,
            // as the same instance.
            assertSame(failure, e.getCause());
        }
    }
}
