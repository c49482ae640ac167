/*
 * Keeps three static pools, reached through the singleton. Each pool lazily creates one RxJava
 * scheduler per clamped thread priority, backed by its own executor. A scheduler, once made, is
 * cached and returned for every later request with that priority. Nothing here shuts its executor
 * down.
 */
package com.pspdfkit.framework.utilities;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The viewer's background schedulers: an I/O pool (rendering, annotations), a computation pool
 * (handing results on) and a general background pool (documents, text, caches). Each pool gives
 * one scheduler per thread priority (1 lowest to 10 highest). The Android main thread is
 * AndroidSchedulers.mainThread().
 */
public final class SchedulerProvider {
    public static final SchedulerProvider INSTANCE = new SchedulerProvider();

    private static final Pool IO = new Pool("io", 0);
    /**
     * A fixed count for each priority in use: with 4 cores and priorities 5 and 10 in use, there
     * are up to 8 threads.
     */
    private static final Pool COMPUTATION = new Pool("computation", Runtime.getRuntime().availableProcessors());
    private static final Pool BACKGROUND = new Pool("background", 0);

    public Pool getIO() {
        return IO;
    }

    public Pool getComputation() {
        return COMPUTATION;
    }

    public Pool background() {
        return BACKGROUND;
    }

    /** Threads of one kind of work, one scheduler per priority. */
    public static final class Pool {
        private final String name;
        /** 0 for a pool that grows as needed, otherwise its fixed number of threads per priority. */
        private final int threads;
        private final SparseArray<Scheduler> schedulers = new SparseArray<>();

        Pool(String name, int threads) {
            this.name = name;
            this.threads = threads;
        }

        /**
         * synchronized, so two callers asking for the same new priority get one scheduler and one
         * executor.
         */
        @NonNull
        public synchronized Scheduler withPriority(int priority) {
            // Clamped to 1..10, so 0 becomes 1 and 15 becomes 10, and out-of-range requests share
            // the end schedulers.
            final int threadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
            Scheduler scheduler = schedulers.get(threadPriority);
            if (scheduler == null) {
                ThreadFactory factory = new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(@NonNull Runnable runnable) {
                        // Names look like "pspdfkit-io-5-1". The counter belongs to one factory,
                        // so numbering restarts for each priority.
                        Thread thread = new Thread(runnable, "pspdfkit-" + name + "-" + threadPriority + "-" + count.incrementAndGet());
                        // Daemon threads do not keep the JVM from exiting.
                        thread.setDaemon(true);
                        thread.setPriority(threadPriority);
                        return thread;
                    }
                };
                // A cached pool creates threads on demand and retires idle ones after 60 s; a
                // fixed pool queues work once all its threads are busy.
                scheduler = Schedulers.from(threads > 0 ? Executors.newFixedThreadPool(threads, factory) : Executors.newCachedThreadPool(factory));
                schedulers.put(threadPriority, scheduler);
            }
            return scheduler;
        }
    }
}
