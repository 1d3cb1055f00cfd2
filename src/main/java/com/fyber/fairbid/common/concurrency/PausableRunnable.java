package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * A task that runs on its executor when run() is called while the pause signal is resumed; while it is paused the
 * task waits for the signal to resume and runs then, once.
 */
public abstract class PausableRunnable implements Runnable, PauseSignal.Listener {

    private final PauseSignal pauseSignal;
    private final Executor executor;
    /**
     * Keeps the listener registered once, however often run() is called while paused; such calls
     * collapse into one run.
     */
    private boolean waiting;

    public PausableRunnable(@NonNull PauseSignal pauseSignal, @NonNull Executor executor) {
        this.pauseSignal = pauseSignal;
        this.executor = executor;
    }

    public abstract void runTask();

    @Override
    public final void run() {
        synchronized (this) {
            if (pauseSignal.isPaused()) {
                if (!waiting) {
                    waiting = true;
                    // Registering inside the lock stops a concurrent run() from adding the
                    // listener a second time.
                    pauseSignal.addListener(this);
                }
                return;
            }
        }
        // Each run() while resumed executes the task once more on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask();
            }
        });
    }

    @Override
    public final void onPause(PauseSignal signal) {
    }

    @Override
    public final void onResume(PauseSignal signal) {
        synchronized (this) {
            // The listener is removed before run() so the next change of the signal doesn't call
            // it again.
            pauseSignal.removeListener(this);
            waiting = false;
        }
        // run() checks the signal again, so if it was paused again meanwhile, the task waits
        // again.
        run();
    }
}
