/*
 * Defines the events that mediation posts for an ad placement and the stream that carries them.
 * Every event holds the ad type and the placement id, and getEventType returns one of three int
 * constants, which listeners compare before casting to the concrete class. Listeners register
 * through addListener with an executor, and onDisplayResult posts a display event that carries
 * only a result.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AdPlacement;

import java.util.concurrent.Executor;

public final class DisplayEvents {

    // Display of an ad, or only its display result.
    public static final class DisplayEvent extends BaseEvent {
        /**
         * Each event takes one of two shapes. A full display has adDisplay, request and placement
         * with a null result, while a result-only event has the result and leaves the other three
         * null; isResultOnly tells them apart.
         */
        final AdDisplay adDisplay;
        final MediationRequest request;
        final AdPlacement placement;
        final DisplayResult result;
        final boolean isResultOnly;

        DisplayEvent(final Constants.AdType adType, final int placementId, final DisplayResult result) {
            super(adType, placementId);
            this.result = result;
            isResultOnly = true;
            placement = null;
            request = null;
            adDisplay = null;
        }

        public DisplayEvent(
                @NonNull final AdPlacement placement,
                @NonNull final AdDisplay adDisplay,
                @NonNull MediationRequest request
        ) {
            // The type and id come from the placement's info, so the placement must not be null.
            super(placement.info.adType, placement.info.placementId);
            this.placement = placement;
            this.adDisplay = adDisplay;
            this.request = request;
            result = null;
            isResultOnly = false;
        }

        @Override
        public final int getEventType() {
            return DISPLAY_EVENT;
        }
    }

    // A request has started.
    public static final class RequestStartEvent extends BaseEvent {
        public RequestStartEvent(final Constants.AdType adType, final int placementId) {
            super(adType, placementId);
        }

        @Override
        public final int getEventType() {
            return REQUEST_START;
        }
    }

    // Error while trying to get an ad from the mediation.
    public static final class ErrorEvent extends BaseEvent {
        final SettableFuture<FetchResult> resultFuture;
        /**
         * True only when built by the constructor without a future, in which case resultFuture is
         * null.
         */
        final boolean noFuture;

        public ErrorEvent(final Constants.AdType adType, final int placementId) {
            super(adType, placementId);
            this.resultFuture = null;
            this.noFuture = true;
        }

        public ErrorEvent(final Constants.AdType adType, final int placementId, final SettableFuture<FetchResult> resultFuture) {
            super(adType, placementId);
            this.resultFuture = resultFuture;
            this.noFuture = false;
        }

        @Override
        public final int getEventType() {
            return ERROR_EVENT;
        }
    }

    public abstract static class BaseEvent {

        /**
         * Package-private so that handlers in this package read these directly; both are fixed at
         * construction.
         */
        final Constants.AdType adType;
        final int placementId;

        BaseEvent(final Constants.AdType adType, final int placementId) {
            this.adType = adType;
            this.placementId = placementId;
        }

        public abstract int getEventType();
    }

    /**
     * The values the getEventType overrides return; BannerEventHandler compares against these
     * before it casts.
     */
    static final int ERROR_EVENT = 0;
    static final int DISPLAY_EVENT = 1;

    static final int REQUEST_START = 2;

    public final EventStream<BaseEvent> eventStream = EventStream.create();

    public final void addListener(@NonNull final EventStream.EventListener<BaseEvent> listener,
                                  @NonNull final Executor executor) {
        eventStream.addListener(listener, executor);
    }

    /**
     * Wraps the result in a result-only display event, which BannerEventHandler reports as an
     * error for banners.
     */
    public final void onDisplayResult(@NonNull final Constants.AdType adType,
                               final int placementId,
                               @NonNull final DisplayResult displayResult) {
        final DisplayEvent event = new DisplayEvent(
                adType, placementId, displayResult
        );

        eventStream.sendEvent(event);
    }
}
