/*
 * Keeps every event sent so that listeners added later can be replayed the history. Adding a
 * listener and sending an event share one lock, so a listener sees each event once and in send
 * order, whether it arrived before or after the listener.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A multicast stream of events. Each listener gets every event, in order, on its own executor; a listener added
 * late first gets the events sent before it was added. The first-event future completes with the first event.
 */
public final class EventStream<T> {

    public interface EventListener<T> {
        void onEvent(T event);
    }

    /**
     * Never trimmed, so it grows with every event for the life of the stream.
     */
    private final List<T> events = new ArrayList<>();
    private final List<Registration<T>> listeners = new ArrayList<>();
    private final SettableFuture<T> firstEventFuture = SettableFuture.create();

    private EventStream() {
    }

    @NonNull
    public static <T> EventStream<T> create() {
        return new EventStream<>();
    }

    public void addListener(@NonNull EventListener<T> listener, @NonNull Executor executor) {
        Registration<T> registration = new Registration<>(listener, executor);
        // Registering and replaying under the lock stops a concurrent sendEvent from slipping
        // between them, which would skip or repeat an event.
        synchronized (this) {
            listeners.add(registration);
            for (T event : events) {
                registration.deliver(event);
            }
        }
    }

    public void sendEvent(T event) {
        synchronized (this) {
            events.add(event);
            for (Registration<T> registration : listeners) {
                registration.deliver(event);
            }
        }
        // Runs outside the lock. Only the first event sets the future, and later sets return
        // false.
        firstEventFuture.set(event);
    }

    @NonNull
    public SettableFuture<T> getFirstEventFuture() {
        return firstEventFuture;
    }

    private static final class Registration<T> {
        final EventListener<T> listener;
        final Executor executor;

        Registration(EventListener<T> listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        /**
         * Only hands the event to the executor, so the order on the listener's side holds when
         * that executor runs tasks in submission order. A direct executor runs the listener here,
         * while the stream's lock is held.
         */
        void deliver(final T event) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event);
                }
            });
        }
    }
}
