package com.fyber.fairbid.internal;

import androidx.annotation.NonNull;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task after growing delays: each start() schedules one run after the current step's delay and moves to
 * the next step. After the last step finished is true and start() does nothing until reset(). cancel() drops the
 * pending run but keeps the step; reset() goes back to the first step.
 */
public final class RetryTimer {

    public static final class Backoff {
        final long[] delays;
        final TimeUnit unit;

        public Backoff(@NonNull long[] delays, @NonNull TimeUnit unit) {
            // Cloned so the caller's later changes to the array do not alter the schedule. There
            // must be at least one delay, or the first start() indexes past the end.
            this.delays = delays.clone();
            this.unit = unit;
        }
    }

    private final Runnable task;
    private final Backoff backoff;
    private final ScheduledExecutorService scheduler;
    private int step;
    private ScheduledFuture<?> pending;
    public volatile boolean finished;

    public RetryTimer(@NonNull Runnable task, @NonNull Backoff backoff, @NonNull ScheduledExecutorService scheduler) {
        this.task = task;
        this.backoff = backoff;
        this.scheduler = scheduler;
    }

    public synchronized void start() {
        if (finished) {
            return;
        }
        // At most one run is pending; a new start replaces the previous one.
        cancel();
        // With delays {1, 5, 30} seconds, three starts run the task after 1, 5 and 30 s; a fourth
        // start does nothing.
        pending = scheduler.schedule(task, backoff.delays[step], backoff.unit);
        step++;
        finished = step >= backoff.delays.length;
    }

    public synchronized void cancel() {
        if (pending != null) {
            // false: a run already in progress is not interrupted.
            pending.cancel(false);
            pending = null;
        }
    }

    public synchronized void reset() {
        step = 0;
        finished = false;
    }
}
