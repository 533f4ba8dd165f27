package com.vallenex.android.utils.async;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A value (or an error) that arrives later, possibly on a worker thread. It may get newer values
 * later: recurring subscribers hear each one, plain subscribers only the first they can get.
 * Subscribing after arrival delivers the current outcome. A promise made by
 * {@link #forLater(Pipeline, Callable)} runs its source on the pipeline when first subscribed
 * or poked, and again on every poke.
 */
public class Promise<T> {
    private static final String TAG = "Promise";
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final List<Subscription<T>> subscriptions = new ArrayList<>();
    private boolean done;
    private T value;
    private Exception error;
    private String tag;
    // the promise given to resolve() whose outcome is awaited
    private Promise<? extends T> pending;
    private Callback<T> pendingLink;
    // a lazy source
    private final Pipeline pipeline;
    private final Callable<? extends Promise<? extends T>> source;
    private boolean running;
    private int run;
    // the link to the promise this one was derived from by then() or also()
    private Runnable attach;
    private Runnable detach;
    private boolean attached;

    private Promise(Pipeline pipeline, Callable<? extends Promise<? extends T>> source) {
        this.pipeline = pipeline;
        this.source = source;
    }

    public static <T> Promise<T> forValue(T value) {
        Promise<T> promise = forLater();
        promise.settle(value, null);
        return promise;
    }

    public static <T> Promise<T> forError(Exception error) {
        Promise<T> promise = forLater();
        promise.settle(null, error);
        return promise;
    }

    /** A promise completed by {@link #resolve}. */
    public static <T> Promise<T> forLater() {
        return new Promise<>(null, null);
    }

    /** A promise whose outcome is the one of the promise source returns, run on the pipeline. */
    public static <T> Promise<T> forLater(Pipeline pipeline, Callable<? extends Promise<? extends T>> source) {
        return new Promise<>(pipeline, source);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Completes this promise with the outcome of other (null counts as a null value). */
    public void resolve(Promise<? extends T> other) {
        Promise<? extends T> previous;
        Callback<T> previousLink;
        Callback<T> link = (v, e) -> {
            synchronized (this) {
                if (pending != other) {
                    return;
                }
                pending = null;
                pendingLink = null;
            }
            settle(v, e);
        };
        synchronized (this) {
            previous = pending;
            previousLink = pendingLink;
            pending = other;
            pendingLink = other == null ? null : link;
        }
        if (previous != null) {
            previous.unsubscribe(previousLink);
        }
        if (other == null) {
            link.receive(null, null);
        } else {
            other.subscribe(link);
        }
    }

    public <R> Promise<R> then(Functions.F1<R, ? super T> function) {
        return also(v -> Promise.forValue(function.apply(v)));
    }

    /** Chains the promise function makes from the value; an error skips function. */
    public <R> Promise<R> also(Functions.F1<? extends Promise<? extends R>, ? super T> function) {
        Promise<R> next = forLater();
        Callback<T> link = (v, e) -> {
            if (e != null) {
                next.settle(null, e);
                return;
            }
            Promise<? extends R> made;
            try {
                made = function.apply(v);
            } catch (RuntimeException x) {
                next.settle(null, x);
                return;
            }
            next.resolve(made);
        };
        next.attach = () -> subscribe(link);
        next.detach = () -> unsubscribe(link);
        next.wake(Pipeline.Priority.MEDIUM, false);
        return next;
    }

    public void subscribe(Callback<? super T> callback) {
        add(callback, false, Pipeline.Priority.MEDIUM);
    }

    /** Subscribes and, when the outcome must still be made, has it made with this priority. */
    public void subscribe(Callback<? super T> callback, Pipeline.Priority priority) {
        add(callback, false, priority);
    }

    public void subscribeRecurring(Callback<? super T> callback) {
        add(callback, true, Pipeline.Priority.MEDIUM);
    }

    /** Removes the callback, or every UICallback owned by it. */
    public void unsubscribe(Object callbackOrOwner) {
        List<Subscription<T>> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Subscription<T>> it = subscriptions.iterator(); it.hasNext(); ) {
                Subscription<T> s = it.next();
                if (s.callback == callbackOrOwner || (s.callback instanceof UICallback
                        && ((UICallback<?>) s.callback).isOwnedBy(callbackOrOwner))) {
                    it.remove();
                    removed.add(s);
                }
            }
        }
        for (Subscription<T> s : removed) {
            s.gone = true;
        }
    }

    /**
     * Drops all subscribers and abandons the outcome being made; a later subscribe or poke makes
     * it again.
     */
    public void cancel() {
        List<Subscription<T>> removed;
        Promise<? extends T> awaited;
        Callback<T> awaitedLink;
        Runnable unlink = null;
        synchronized (this) {
            removed = new ArrayList<>(subscriptions);
            subscriptions.clear();
            if (running) {
                running = false;
                run++;
            }
            awaited = pending;
            awaitedLink = pendingLink;
            pending = null;
            pendingLink = null;
            if (attached && !done) {
                attached = false;
                unlink = detach;
            }
        }
        for (Subscription<T> s : removed) {
            s.gone = true;
        }
        if (awaited != null) {
            awaited.unsubscribe(awaitedLink);
        }
        if (unlink != null) {
            unlink.run();
        }
    }

    /** Has a lazy promise made (again): it loads or refreshes. */
    public void poke() {
        wake(Pipeline.Priority.MEDIUM, true);
    }

    @Override
    public String toString() {
        return "Promise(" + (tag != null ? tag : Integer.toHexString(hashCode())) + ")";
    }

    private void add(Callback<? super T> callback, boolean recurring, Pipeline.Priority priority) {
        Subscription<T> s = new Subscription<>(callback, recurring);
        boolean now;
        T v;
        Exception e;
        synchronized (this) {
            now = done;
            v = value;
            e = error;
            if (!now || recurring) {
                subscriptions.add(s);
            }
        }
        if (now) {
            deliver(s, v, e);
        } else {
            wake(priority, false);
        }
    }

    private void wake(Pipeline.Priority priority, boolean again) {
        Runnable link = null;
        synchronized (this) {
            if (source != null) {
                if (!running && (again || !done)) {
                    running = true;
                    int thisRun = ++run;
                    pipeline.submit(new Pipeline.Task<>(() -> {
                        Promise<? extends T> made;
                        try {
                            made = source.call();
                        } catch (Exception e) {
                            made = forError(e);
                        }
                        synchronized (this) {
                            if (thisRun != run) {
                                return null;
                            }
                            running = false;
                        }
                        resolve(made);
                        return null;
                    }, priority));
                }
            } else if (attach != null && !attached && !done) {
                attached = true;
                link = attach;
            }
        }
        if (link != null) {
            link.run();
        }
    }

    private void settle(T v, Exception e) {
        List<Subscription<T>> now;
        synchronized (this) {
            done = true;
            value = v;
            error = e;
            now = new ArrayList<>(subscriptions);
            subscriptions.removeIf(s -> !s.recurring);
        }
        for (Subscription<T> s : now) {
            deliver(s, v, e);
        }
    }

    private void deliver(Subscription<T> s, T v, Exception e) {
        if (s.callback instanceof UICallback) {
            HANDLER.post(() -> {
                if (!s.gone) {
                    s.callback.receive(v, e);
                }
            });
        } else {
            s.callback.receive(v, e);
        }
    }

    private static final class Subscription<T> {
        final Callback<? super T> callback;
        final boolean recurring;
        volatile boolean gone;

        Subscription(Callback<? super T> callback, boolean recurring) {
            this.callback = callback;
            this.recurring = recurring;
        }
    }

    /** Hears the outcome: error is null for a value. */
    public interface Callback<T> {
        void receive(T value, Exception error);
    }

    public abstract static class AbstractCallback<T> implements Callback<T> {
        protected abstract void onArrival(T value);

        protected void onError(Exception error) {
            ItvLog.w(TAG, "Unhandled error", error);
        }

        @Override
        public void receive(T value, Exception error) {
            if (error != null) {
                onError(error);
            } else {
                onArrival(value);
            }
        }
    }

    /**
     * Delivered on the main thread, and only while its owner lives: an activity not finishing,
     * a fragment that is added, a live Fragile. A null owner is no owner.
     */
    public abstract static class UICallback<T> extends AbstractCallback<T> {
        private final Fragile fragile;
        private final WeakReference<Object> owner;
        private final boolean owned;

        public UICallback(Activity activity) {
            this(activity, null);
        }

        public UICallback(Fragment fragment) {
            this(fragment, null);
        }

        public UICallback(Context context) {
            this(context, null);
        }

        public UICallback(Fragile fragile) {
            this(null, fragile);
        }

        private UICallback(Object owner, Fragile fragile) {
            this.fragile = fragile;
            this.owner = new WeakReference<>(owner);
            this.owned = owner != null || fragile != null;
        }

        boolean isOwnedBy(Object o) {
            return o != null && (o == owner.get() || o == fragile || (fragile != null && fragile.fragment.get() == o));
        }

        private boolean isOwnerAlive() {
            if (fragile != null) {
                return fragile.isAlive();
            }
            Object o = owner.get();
            if (o instanceof Activity) {
                return !((Activity) o).isFinishing() && !((Activity) o).isDestroyed();
            }
            if (o instanceof Fragment) {
                return ((Fragment) o).isAdded();
            }
            return o != null || !owned;
        }

        @Override
        public void receive(T value, Exception error) {
            if (isOwnerAlive()) {
                super.receive(value, error);
            }
        }
    }

    /** Stands for a fragment: alive while it is added. */
    public static final class Fragile {
        private final WeakReference<Fragment> fragment;

        private Fragile(Fragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        public static Fragile from(Fragment fragment) {
            return new Fragile(fragment);
        }

        boolean isAlive() {
            Fragment f = fragment.get();
            return f != null && f.isAdded();
        }
    }

    /** Holds promises for a fragment and cancels them on drop() or when the fragment is destroyed. */
    public static class Holder {
        private final List<Promise<?>> promises = new ArrayList<>();

        public Holder(Fragile fragile) {
            Fragment f = fragile.fragment.get();
            if (f != null) {
                f.getLifecycle().addObserver((LifecycleEventObserver) (src, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        drop();
                    }
                });
            }
        }

        public synchronized <P extends Promise<?>> P hold(P promise) {
            promises.add(promise);
            return promise;
        }

        public void drop() {
            List<Promise<?>> held;
            synchronized (this) {
                held = new ArrayList<>(promises);
                promises.clear();
            }
            for (Promise<?> p : held) {
                p.cancel();
            }
        }
    }

    /** Holds the promises it is given (see Holder). */
    public interface Hopeful {
        <T, P extends Promise<T>> P hope(P promise);
    }
}
