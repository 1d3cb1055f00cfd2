/*
 * Turns lifecycle events for one ad type into listener callbacks, and re-requests ads with a
 * backoff after failed fetches. onEvent drops events of other ad types and handles three kinds. A
 * fetch error reports the placement unavailable and may start a per-placement RetryTimer; a
 * successful fetch cancels that retry and reports it available. A display event hooks the
 * AdDisplay futures, and a request start is forwarded. requestedPlacements and retryTimers are
 * shared by the fetch callbacks on the scheduler, the retry tasks and the pause callbacks: onPause
 * cancels every timer, and onResume restarts only those whose placement still has a request
 * pending. Subclasses implement the notify hooks to reach a listener of type V.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.impression.DefaultImpressionData;
import com.fyber.fairbid.ads.impression.ImpressionDataFactory;
import com.fyber.fairbid.common.concurrency.FutureCallbacks;
import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.AutoRequests;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.RetryTimer;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.common.lifecycle.FetchResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseAdHandler<V> implements PauseSignal.Listener, EventStream.EventListener {

    /**
     * Availability and request-start hooks always run on callbackExecutor. notifyShowFailure also
     * runs directly on the thread that delivers a result-only display event.
     */
    protected abstract void notifyAvailability(int placementId, boolean isAvailable);

    protected abstract void notifyShow(int placementId, @NonNull ImpressionData impressionData);

    protected abstract void notifyShowFailure(int placementId, @NonNull ImpressionData impressionData);

    protected abstract void notifyHide(int placementId);

    protected abstract void notifyClick(int placementId);

    protected abstract void notifyRequestStart(int placementId);

    /**
     * Runs the fetch-result listeners, the retry timers and the PausableRunnable tasks they fire.
     */
    protected final ScheduledExecutorService scheduler;
    /**
     * Every notify hook is posted here, except the result-only show failure in onEvent.
     */
    protected final Executor callbackExecutor;
    /**
     * Read each time impression data is built for a show or show failure.
     */
    MediationConfig mediation;

    @NonNull
    final FairBid.Settings sdkConfig;
    @NonNull
    final GlobalPauseSignal pauseSignal;
    /**
     * Held atomically so setListener may be called from any thread. Each notify reads it at call
     * time, so a listener set later still gets later callbacks.
     */
    protected final AtomicReference<V> listenerRef = new AtomicReference<>();

    /**
     * Placement ids with an automatic request pending. An id is added on a failed fetch and
     * removed when runTask submits the request or cancelAutomaticRequest runs.
     */
    final Set<Integer> requestedPlacements =
            Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * One timer per placement, created on the first failed fetch. After a cancel the timer stays
     * in the map and is reused by later failures.
     */
    final Map<Integer, RetryTimer> retryTimers = new ConcurrentHashMap<>();

    final Constants.AdType adType;

    protected BaseAdHandler(@NonNull final Constants.AdType adType,
                            @NonNull final FairBid.Settings sdkConfig,
                            @NonNull final ScheduledExecutorService scheduler,
                            @NonNull final GlobalPauseSignal pauseSignal,
                            @NonNull Executor callbackExecutor,
                            @NonNull MediationConfig mediation) {
        this.adType = adType;
        this.sdkConfig = sdkConfig;
        this.scheduler = scheduler;
        this.pauseSignal = pauseSignal;
        this.mediation = mediation;
        this.pauseSignal.addListener(this);
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Passing null detaches the listener; the subclass hooks then drop their callbacks.
     */
    public final void setListener(@Nullable V listener) {
        listenerRef.set(listener);
    }

    /**
     * Cancels timers but leaves requestedPlacements as it is, so onResume can tell which
     * placements still need a retry.
     */
    @Override
    public final void onPause(PauseSignal signal) {
        for (Map.Entry<Integer, RetryTimer> retryEntry : retryTimers.entrySet()) {
            final int placementId = retryEntry.getKey();
            Logger.debug(String.format(Locale.ENGLISH, "Resetting retry interval for placement %d adtype %s", placementId, adType));
            retryEntry.getValue().cancel();
        }
    }

    @Override
    public final void onResume(PauseSignal signal) {
        for (Map.Entry<Integer, RetryTimer> retryEntry : retryTimers.entrySet()) {
            // Only timers with a pending request restart; reset before start, so after a pause the backoff
            // begins again from its first delay.
            if (!requestedPlacements.contains(retryEntry.getKey())) {
                continue;
            }
            RetryTimer retryTimer = retryEntry.getValue();
            retryTimer.reset();
            retryTimer.start();
        }
    }

    @Override
    public final void onEvent(final Object event) {
        // Events must be DisplayEvents.BaseEvent instances; anything else throws
        // ClassCastException here.
        DisplayEvents.BaseEvent baseEvent = (DisplayEvents.BaseEvent) event;
        if (baseEvent.adType != adType) {
            //don't handle the event if is a different ad type
            return;
        }

        switch (baseEvent.getEventType()) {
            case DisplayEvents.ERROR_EVENT: {
                final DisplayEvents.ErrorEvent errorEvent = (DisplayEvents.ErrorEvent) baseEvent;

                // With no result future there is nothing to wait for, so the placement is reported
                // unavailable at once and no retry is scheduled.
                if (errorEvent.noFuture) {
                    postUnavailable(baseEvent.placementId);
                } else {
                    final int placementId = baseEvent.placementId;
                    // Runs on the scheduler once the fetch future completes; a null result counts
                    // as a failure.
                    errorEvent.resultFuture.addListener(new FutureCallbacks.ResultCallback(errorEvent.resultFuture) {
                        @Override
                        public final void onResult(Object result, Exception e) {
                            FetchResult fetchResult = (FetchResult) result;
                            if (fetchResult == null || !fetchResult.isSuccess()) {
                                postUnavailable(placementId);

                                // Retries are scheduled only when sdkConfig enables automatic
                                // requests for this ad type.
                                if (AutoRequests.isEnabled(sdkConfig, adType)) {
                                    // requestedPlacements keeps one retry pending per placement: a
                                    // second failure before runTask clears the id only resets or
                                    // restarts the existing timer.
                                    if (!requestedPlacements.contains(placementId)) {
                                        requestedPlacements.add(placementId);
                                        RetryTimer retryTimer = retryTimers.get(placementId);

                                        if (retryTimer != null) {
                                            // A finished timer is reset before start; an
                                            // unfinished one is started as it is.
                                            if (retryTimer.finished) {
                                                retryTimer.reset();
                                            }
                                        } else {
                                            // Retry delays in seconds, doubling from 10 to 320,
                                            // passed to RetryTimer.Backoff with TimeUnit.SECONDS.
                                            long[] pattern = new long[]{10, 20, 40, 80, 160, 320};

                                            // The task is pausable through pauseSignal. It submits
                                            // a request flagged isAutoRequest, then removes the id
                                            // so the next failure can schedule another retry.
                                            retryTimer = new RetryTimer(new PausableRunnable(pauseSignal, scheduler) {
                                                @Override
                                                public final void runTask() {
                                                    Logger.debug("Running automatic request for " + adType + " - " + placementId);
                                                    MediationRequest mediationRequest = new MediationRequest(adType, placementId);
                                                    mediationRequest.isAutoRequest = true;
                                                    MediationManager.getInstance().submitRequest(mediationRequest);
                                                    requestedPlacements.remove(placementId);
                                                }
                                            }, new RetryTimer.Backoff(pattern, TimeUnit.SECONDS), scheduler);

                                            retryTimers.put(placementId, retryTimer);
                                        }
                                        retryTimer.start();
                                    }
                                }

                            } else {
                                // The pending retry is cancelled before the available callback is
                                // posted.
                                cancelAutomaticRequest(placementId);
                                callbackExecutor.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        notifyAvailability(placementId, true);
                                    }
                                });
                            }
                        }
                    }, scheduler);
                }
                break;
            }

            case DisplayEvents.DISPLAY_EVENT: {
                DisplayEvents.DisplayEvent displayEvent = (DisplayEvents.DisplayEvent) baseEvent;

                // A result-only event has no display to watch, so the failure is reported at once
                // with impression data built for a failure.
                if (displayEvent.isResultOnly) {
                    notifyShowFailure(
                            baseEvent.placementId,
                            createImpressionData(displayEvent, mediation, false)
                    );
                } else {
                    // Normal displays get future listeners that report show, hide and click as
                    // each happens.
                    attachListeners(displayEvent);
                }
                break;
            }

            case DisplayEvents.REQUEST_START: {
                final int placementId = baseEvent.placementId;

                callbackExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        notifyRequestStart(placementId);
                    }
                });
                break;
            }

            default:
                break;
        }
    }

    /**
     * Posts the unavailable callback to callbackExecutor, off the calling thread.
     */
    final void postUnavailable(final int placementId) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                notifyAvailability(placementId, false);
            }
        });
    }

    /**
     * Registers independent listeners on the display, each run on callbackExecutor. A true display
     * result waits for displayEvent.request and then reports a show; a false or null result
     * reports a show failure. Closing reports a hide. The first click event reports a click.
     * Subclasses may override this and add listeners.
     */
    protected void attachListeners(@NonNull DisplayEvents.DisplayEvent displayEvent) {
        final int placementId = displayEvent.placementId;
        final AdDisplay adDisplay = displayEvent.adDisplay;

        adDisplay.adDisplayedListener.addResultListener(new SettableFuture.Listener() {
            @Override
            public final void onComplete(Object result, Throwable exception) {
                Boolean displayed = (Boolean) result;
                boolean success = displayed != null && displayed;
                if (success) {
                    // notifyShow runs once the request future completes, whatever its result or
                    // exception.
                    displayEvent.request.addResultListener(new SettableFuture.Listener() {
                        @Override
                        public final void onComplete(Object networkResult, Throwable exception) {
                            notifyShow(placementId, createImpressionData(displayEvent, mediation, true));
                        }
                    }, callbackExecutor);
                } else {
                    notifyShowFailure(placementId, createImpressionData(displayEvent, mediation, false));
                }
            }
        }, callbackExecutor);

        adDisplay.closeListener.addListener(new Runnable() {
            @Override
            public final void run() {
                notifyHide(placementId);
            }
        }, callbackExecutor);

        // Only the first click event's future is watched, so this listener reports one click per
        // display.
        adDisplay.clickEventStream.getFirstEventFuture().addListener(new Runnable() {
            @Override
            public final void run() {
                notifyClick(placementId);
            }
        }, callbackExecutor);
    }

    /**
     * Builds show or show-failure data from the placement's networkResult. A null networkResult,
     * or a NullPointerException from a missing placement (logged), falls back to
     * DefaultImpressionData from the ad type's placement type and the mediation defaults for that
     * type.
     */
    @NonNull
    static ImpressionData createImpressionData(@NonNull final DisplayEvents.DisplayEvent displayEvent, @NonNull MediationConfig mediation, boolean success) {
        try {
            NetworkResult networkResult = displayEvent.placement.networkResult;

            if (networkResult != null) {
                return success ? ImpressionDataFactory.forShow(networkResult, mediation)
                        : ImpressionDataFactory.forShowFailure(networkResult, mediation);
            }
        } catch (NullPointerException e) {
            Logger.error("BaseLifecycleEventConsumer - There was a problem retrieving the Impression Data because the ad has to be " +
                    "requested beforehand", e);
        }

        return new DefaultImpressionData(
                displayEvent.adType.getPlacementType(),
                mediation.defaultsFor(displayEvent.adType)
        );
    }

    /**
     * The timer is cancelled only if one exists, but the id is always removed from
     * requestedPlacements, so unknown ids are accepted.
     */
    public final void cancelAutomaticRequest(final int placementId) {
        if (retryTimers.get(placementId) != null) {
            Logger.debug("Cancelling automatic request for " + adType + " - " + placementId);
            retryTimers.get(placementId).cancel();
        }
        requestedPlacements.remove(placementId);
    }
}
