/*
 * Holds two process-wide executors, created once when the class loads and shared by every caller.
 * A cached pool runs general background work, and a single scheduler thread runs delayed tasks.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's background threads, for network requests and other work off the main thread.
 */
public final class ExecutorPool {

    /**
     * Numbers the pool's threads, so they are named FairBid-1, FairBid-2 and so on in creation
     * order.
     */
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /**
     * A cached pool creates threads as work arrives and reuses idle ones, so the number of threads
     * is not capped.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FairBid-" + THREAD_COUNT.incrementAndGet());
            // Daemon threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Only one thread runs scheduled tasks, so a slow task delays every task scheduled after it.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FairBid-scheduler");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ExecutorPool() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    /**
     * One background thread for delayed and timed tasks.
     */
    public static ScheduledExecutorService getScheduledExecutor() {
        return SCHEDULER;
    }
}
