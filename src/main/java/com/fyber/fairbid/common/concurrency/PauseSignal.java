/*
 * Holds a named paused/resumed flag and notifies listeners only when the state actually flips.
 * PausableRunnable and GlobalPauseSignal build on it.
 */
package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A paused/resumed flag that tells its listeners of each change.
 */
public class PauseSignal {

    public interface Listener {
        void onPause(PauseSignal signal);

        void onResume(PauseSignal signal);
    }

    private final String name;
    /**
     * A copy-on-write list lets a listener remove itself while a notification loop runs, as
     * PausableRunnable.onResume does, and each loop iterates a snapshot.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts false, so a new signal is resumed.
     */
    private boolean paused;

    public PauseSignal(@NonNull String name) {
        this.name = name;
    }

    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void pause() {
        // change returns false when the state is already paused, so a second pause() notifies
        // nobody. Listeners are called outside the lock.
        if (change(true)) {
            for (Listener listener : listeners) {
                listener.onPause(this);
            }
        }
    }

    public void resume() {
        if (change(false)) {
            for (Listener listener : listeners) {
                listener.onResume(this);
            }
        }
    }

    /**
     * Flips the flag under the lock and reports whether anything changed.
     */
    private synchronized boolean change(boolean paused) {
        if (this.paused == paused) {
            return false;
        }
        this.paused = paused;
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return "PauseSignal(" + name + (isPaused() ? ", paused)" : ", resumed)");
    }
}
