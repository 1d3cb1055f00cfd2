package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FutureUtils {

    private FutureUtils() {
    }

    /**
     * A new future that mirrors source, or fails after the timeout while source keeps running. Its failure is an
     * ExecutionException whose cause is source's error or a TimeoutException.
     */
    @NonNull
    public static <V> SettableFuture<V> withTimeout(@NonNull SettableFuture<V> source, @NonNull ScheduledExecutorService scheduler,
                                                    final long timeout, @NonNull final TimeUnit unit) {
        final SettableFuture<V> result = SettableFuture.create();
        // Whichever of source and the timer completes result first wins, because later completions
        // of a SettableFuture do nothing.
        source.addListener(new SettableFuture.Listener<V>() {
            @Override
            public void onComplete(V value, Throwable error) {
                if (error != null) {
                    result.setException(new ExecutionException(error));
                } else {
                    result.set(value);
                }
            }
        }, scheduler);
        // The timer isn't cancelled when source finishes first; its setException then returns
        // false and changes nothing.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                result.setException(new ExecutionException(new TimeoutException("Timed out after " + timeout + " " + unit)));
            }
        }, timeout, unit);
        return result;
    }

    /**
     * Completes to with from's result or failure once from completes (at once if it already has).
     */
    public static <V> void forward(@NonNull SettableFuture<V> from, @NonNull final SettableFuture<V> to, @NonNull Executor executor) {
        from.addListener(new SettableFuture.Listener<V>() {
            @Override
            public void onComplete(V value, Throwable error) {
                if (error != null) {
                    // The error is passed on unwrapped, so a cancelled from also leaves to
                    // cancelled.
                    to.setException(error);
                } else {
                    to.set(value);
                }
            }
        }, executor);
    }
}
