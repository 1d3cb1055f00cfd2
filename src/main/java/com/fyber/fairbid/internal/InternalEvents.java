package com.fyber.fairbid.internal;

/**
 * The SDK's internal events.
 */
public final class InternalEvents {

    /**
     * Holds only the nested type and is never instantiated.
     */
    private InternalEvents() {
    }

    /**
     * A listener of internal events, handed to the tracking reporter; it has no callbacks yet.
     */
    public interface Listener {
    }
}
