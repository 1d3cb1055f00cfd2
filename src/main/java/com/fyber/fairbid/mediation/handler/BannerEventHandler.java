/*
 * Turns banner events from the display event stream into calls on the app's BannerListener.
 * onEvent drops events for other ad types and reports result-only display events as errors. For a
 * full display event it registers listeners on the AdDisplay for the display result, the displayed
 * flag and the first click, while request-start events become onRequestStart. Every callback runs
 * on the given executor and reads listenerRef when it fires, so whichever listener is set at that
 * moment receives the call, and nothing is called while the reference is null. Error events are
 * not handled here.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public final class BannerEventHandler implements EventStream.EventListener<DisplayEvents.BaseEvent> {

    /**
     * Read at each callback rather than captured, so replacing or clearing the listener affects
     * callbacks that are still pending.
     */
    public final AtomicReference<BannerListener> listenerRef =
            new AtomicReference<>();

    final Executor executor;
    /**
     * Passed into the impression data built when a banner is shown.
     */
    MediationConfig mediation;
    private final ScheduledExecutorService scheduler;

    public BannerEventHandler(ScheduledExecutorService scheduler, Executor executor, MediationConfig mediation) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.mediation = mediation;
    }

    /**
     * Both BannerError getters read the display result when they are called. Placement ids reach
     * the listener as decimal strings, so 42 becomes "42".
     */
    private void notifyError(final int placementId, final DisplayResult displayResult) {
        final BannerListener listener = listenerRef.get();

        if (listener != null) {
            listener.onError(
                    Integer.toString(placementId),
                    new BannerError() {
                        @Override
                        public final String getErrorMessage() {
                            return displayResult.getErrorMessage();
                        }

                        @Override
                        public final RequestFailure getFailure() {
                            return displayResult.getRequestFailure();
                        }
                    }
            );
        }
    }

    @Override
    public final void onEvent(final DisplayEvents.BaseEvent event) {
        // Events for any other ad type are ignored here.
        if (event.adType != Constants.AdType.BANNER) {
            return;
        }

        if (event.getEventType() == DisplayEvents.DISPLAY_EVENT) {
            final DisplayEvents.DisplayEvent displayEvent = (DisplayEvents.DisplayEvent) event;

            // A result-only event carries no display or request, only a DisplayResult, so the one
            // thing to report is that result as an error.
            if (displayEvent.isResultOnly) {
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        notifyError(event.placementId, displayEvent.result);
                    }
                });
            } else {
                final MediationRequest request = displayEvent.request;
                final int placementId = event.placementId;
                // when set, display events are not listened to
                final boolean skipDisplayListener = request.skipDisplayListener;

                final AdDisplay adDisplay = displayEvent.adDisplay;

                // With the flag set, load success and display failures are not reported, but
                // impressions and clicks are still wired below.
                if (!skipDisplayListener) {
                    adDisplay.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
                        @Override
                        public final void onEvent(final DisplayResult result) {
                            // Each callback checks destroyed first, so a request torn down before
                            // the callback fires causes no listener call.
                            if (!request.destroyed) {
                                if (result.isSuccess) {
                                    final BannerListener listener = listenerRef.get();

                                    if (listener != null) {
                                        listener.onLoad(Integer.toString(placementId));
                                    }
                                } else {
                                    notifyError(placementId, result);
                                }
                            }
                        }
                    }, executor);
                }

                adDisplay.adDisplayedListener.addListener(new SettableFuture.Listener<Boolean>() {
                    @Override
                    public final void onComplete(Boolean result, final Throwable error) {
                        if (!request.destroyed) {
                            // Null counts as not displayed. The error text comes from the
                            // throwable when there is one, otherwise from a fixed message with the
                            // placement id, and the failure type is always UNKNOWN.
                            if (result == null || !result) {
                                if (!skipDisplayListener) {
                                    String errorMessage;
                                    if (error != null) {
                                        errorMessage = error.getMessage();
                                    } else {
                                        errorMessage = "Unknown error while displaying banner - " + placementId;
                                    }
                                    final String finalErrorMessage = errorMessage;

                                    final BannerListener listener = listenerRef.get();

                                    if (listener != null) {
                                        listener.onError(Integer.toString(placementId), new BannerError() {
                                            @Override
                                            public final String getErrorMessage() {
                                                return finalErrorMessage;
                                            }

                                            @Override
                                            public final RequestFailure getFailure() {
                                                return RequestFailure.UNKNOWN;
                                            }
                                        });
                                    }
                                }
                            } else {
                                // the banner was displayed; report the impression once the request notifies
                                request.addImpressionListener(new SettableFuture.Listener<Object>() {
                                    @Override
                                    public final void onComplete(Object networkResult, Throwable throwable) {
                                        // Built only when the request's impression listener
                                        // completes, using this handler's mediation config at that
                                        // moment; the network result and throwable passed in are
                                        // not read.
                                        ImpressionData data = BaseAdHandler.createImpressionData(displayEvent, mediation, true);
                                        BannerListener listener = listenerRef.get();
                                        if (listener != null) {
                                            listener.onShow(Integer.toString(placementId), data);
                                        }
                                    }
                                }, executor);
                            }
                        }
                    }
                }, executor);

                // Only the first click completes this future, so onClick fires at most once per
                // display event.
                adDisplay.clickEventStream.getFirstEventFuture().addListener(new Runnable() {
                    @Override
                    public final void run() {
                        if (!request.destroyed) {
                            final BannerListener listener = listenerRef.get();

                            if (listener != null) {
                                listener.onClick(Integer.toString(placementId));
                            }
                        }
                    }
                }, executor);
            }
        }

        // Checked apart from the display branch, but the event types are distinct constants, so an
        // event takes at most one of the two branches.
        if (event.getEventType() == DisplayEvents.REQUEST_START) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    final int placementId = event.placementId;

                    final BannerListener listener = listenerRef.get();

                    if (listener != null) {
                        listener.onRequestStart(Integer.toString(placementId));
                    }
                }
            });
        }
    }
}
