package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class FutureCallbacks {

    private FutureCallbacks() {
    }

    /**
     * A listener for a future, added with addListener(Runnable, Executor): once the future is done, run() reads it
     * without blocking and calls onResult(value, null), or onResult(null, error) if the future failed.
     */
    public abstract static class ResultCallback implements Runnable {
        private final Future<?> future;

        public ResultCallback(@NonNull Future<?> future) {
            this.future = future;
        }

        public abstract void onResult(Object result, Exception error);

        @Override
        public void run() {
            Object result;
            try {
                result = future.get();
            } catch (ExecutionException e) {
                // The task's own exception is unwrapped for the callback; a cause that is not an
                // Exception is passed as the ExecutionException itself.
                onResult(null, e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                return;
            } catch (Exception e) {
                onResult(null, e);
                return;
            }
            onResult(result, null);
        }
    }
}
