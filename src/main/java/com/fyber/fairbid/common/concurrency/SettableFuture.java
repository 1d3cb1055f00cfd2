/*
 * A completion cell guarded by one lock. complete() records the outcome, wakes blocked get()
 * calls, and then runs the dispatch tasks queued by the listener methods. Those tasks run outside
 * the lock, so listener code never holds it. Every listener path goes through whenDone, which
 * either queues the dispatch or runs it at once when the future is already done.
 */
package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A one-shot future completed from outside: the first set, setException or cancel wins and later ones do nothing.
 * Each listener runs once, on its own executor, also when it is added after completion.
 */
public class SettableFuture<V> implements Future<V> {

    public interface Listener<V> {
        /**
         * Gets (value, null) on success, (null, error) on failure.
         */
        void onComplete(V result, Throwable error);
    }

    public interface ResultListener extends Listener<Object> {
    }

    private final Object lock = new Object();
    /**
     * Holds dispatch tasks for listeners added before completion. It is emptied exactly once, by
     * the completing call.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private V value;
    private Throwable error;

    protected SettableFuture() {
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    public boolean set(V value) {
        return complete(value, null);
    }

    public boolean setException(@NonNull Throwable throwable) {
        return complete(null, throwable);
    }

    /**
     * Copying and then clearing pending under the lock means each queued dispatch runs exactly
     * once, even if listeners are added concurrently. The first caller to get here wins, and later
     * calls return false and change nothing.
     */
    private boolean complete(V value, Throwable error) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (done) {
                return false;
            }
            this.value = value;
            this.error = error;
            done = true;
            // Wakes threads waiting in either get method.
            lock.notifyAll();
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
        return true;
    }

    /**
     * Only this overload hands the raw Runnable to the executor; it does not see the value or
     * error.
     */
    public void addListener(@NonNull final Runnable listener, @NonNull final Executor executor) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                executor.execute(listener);
            }
        });
    }

    public void addListener(@NonNull final Listener<V> listener, @NonNull final Executor executor) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // value and error are written before done becomes true and never change
                        // afterwards, so reading them here gives the final outcome.
                        listener.onComplete(value, error);
                    }
                });
            }
        });
    }

    /**
     * Accepts a listener of a supertype, so a ResultListener, which is a Listener<Object>, can
     * observe a future of any type.
     */
    public void addResultListener(@NonNull final Listener<? super V> listener, @NonNull final Executor executor) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(value, error);
                    }
                });
            }
        });
    }

    private void whenDone(Runnable dispatch) {
        synchronized (lock) {
            if (!done) {
                pending.add(dispatch);
                return;
            }
        }
        // When the future is already done, the dispatch runs on the calling thread, and it only
        // hands the listener to its executor.
        dispatch.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored. Cancelling completes the future with a
        // CancellationException and returns false if it was already done.
        return complete(null, new CancellationException("Future was cancelled"));
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return error instanceof CancellationException;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            // The loop re-checks done, which guards against spurious wakeups.
            while (!done) {
                lock.wait();
            }
            return result();
        }
    }

    @Override
    public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once. For a 2-second timeout it is now plus 2,000,000,000 ns, and
        // the time left is recomputed after each wakeup. A timeout of 0 throws TimeoutException at
        // once unless the future is done.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (!done) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return result();
        }
    }

    private V result() throws ExecutionException {
        // A cancellation is thrown as is, unwrapped, while any other error is wrapped in an
        // ExecutionException. With no error, the stored value is returned, and it may itself be
        // null.
        if (error instanceof CancellationException) {
            throw (CancellationException) error;
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }
}
