/*
 * Runs Callables on a fixed-size pool of daemon threads per instance; a task waiting in the queue
 * is taken by priority, then by submission order. submit wraps each Task in a Job stamped with a
 * global sequence number and counts it in a counter shared by all pipelines. Job.run lowers that
 * counter when its task ends, so isIdle speaks for every pipeline at once.
 */
package com.vallenex.android.utils.async;

import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks on its own background worker threads, the most urgent priority first and in
 * submission order within a priority.
 */
public class Pipeline {
    private static final String TAG = "Pipeline";
    /**
     * Raised on each submit and lowered when the job's run ends, whether or not its task failed.
     */
    private static final AtomicInteger UNFINISHED = new AtomicInteger();
    /**
     * Strictly increasing across all pipelines; breaks priority ties so earlier submissions run
     * first.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** Most urgent first. */
    public enum Priority {
        /**
         * Declaration order is the sort order: CRITICAL (ordinal 0) comes before MEDIUM.
         */
        CRITICAL, MEDIUM
    }

    public static class Task<T> {
        private final Callable<T> work;
        private final Priority priority;

        public Task(Callable<T> work, Priority priority) {
            this.work = work;
            this.priority = priority;
        }
    }

    private final ThreadPoolExecutor executor;

    public Pipeline(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        // Core and maximum size are both threads, and the unbounded priority queue holds each task
        // that finds no free worker; threads are named name-1, name-2 and so on.
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        // Idle workers end after 30 seconds, and the next submit starts new ones.
        executor.allowCoreThreadTimeOut(true);
    }

    public void submit(Task<?> task) {
        UNFINISHED.incrementAndGet();
        // Counted before execute, so isIdle cannot report idle between submission and start.
        executor.execute(new Job(task, SEQUENCE.incrementAndGet()));
    }

    /** True when no task of any pipeline is queued or running. */
    public static boolean isIdle() {
        return UNFINISHED.get() == 0;
    }

    private static final class Job implements Runnable, Comparable<Job> {
        private final Task<?> task;
        private final long sequence;

        Job(Task<?> task, long sequence) {
            this.task = task;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            try {
                // The returned value is discarded.
                task.work.call();
            } catch (Throwable t) {
                // Catching Throwable keeps a failing task from ending its worker; the failure is
                // only logged.
                ItvLog.e(TAG, "Task failed", t);
            } finally {
                UNFINISHED.decrementAndGet();
            }
        }

        @Override
        public int compareTo(Job other) {
            // Example: MEDIUM with sequence 5 against CRITICAL with 9 gives a positive result, so
            // CRITICAL is taken first; two MEDIUM jobs, 5 and 9, go by sequence, 5 first.
            int byPriority = task.priority.compareTo(other.task.priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }
}
