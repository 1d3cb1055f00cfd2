/*
 * Turns display events into tracking traffic. For each trackable placement that is shown, onEvent
 * attaches listeners to the ad's display outcome, display results, clicks and rewards, and
 * registers each listener with the shared executor. A confirmed display sends a show-success event
 * and hits the impression URL. Failed display results send timeout or error events through
 * reportShow. Clicks and rewards hit the click and completion URLs. Every tracking request is
 * built with HttpClient and submitted to the same executor, so the thread that raised the event
 * never waits on the network.
 */
package com.fyber.fairbid.mediation.handler;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.FutureCallbacks;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.http.body.ParamsBody;
import com.fyber.fairbid.http.HttpClient;
import com.fyber.fairbid.http.HttpConnection;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.InternalEvents;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.reporting.MediationReporter;
import com.fyber.fairbid.mediation.handler.DisplayEvents.BaseEvent;
import com.fyber.fairbid.mediation.handler.DisplayEvents.DisplayEvent;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.rewards.tracking.CompletionParams;
import com.fyber.fairbid.sdk.placements.AdPlacement;
import com.fyber.inneractive.sdk.h.h;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class TrackingEventReporter implements EventStream.EventListener {
    /**
     * Shared by the callbacks registered in onEvent and by every tracking request they submit.
     */
    final ExecutorService executor;
    /**
     * Builds the timing parameter map that reportShow sends with each show event.
     */
    private final MediationReporter eventMapper;
    private final InternalEvents.Listener eventListener;

    public TrackingEventReporter(ExecutorService executorService, MediationReporter mediationReporter, InternalEvents.Listener listener) {
        this.executor = executorService;
        this.eventMapper = mediationReporter;
        this.eventListener = listener;
    }

    /**
     * Submits a request to the click URL without waiting for it; callers have already checked that
     * the URL is non-empty.
     */
    private void reportClick(String clickUrl) {
        Logger.automation("Reporting 'click': " + clickUrl);
        HttpConnection<?> request = HttpClient.newRequest(clickUrl).build();
        this.executor.submit(request);
    }

    /**
     * Sends one show event for the given code, with timing measured at call time: sinceRequest
     * from the mediation request's timestamp and sinceShow from the placement's. For example, at
     * 10,000 ms with a request at 7,000 and a placement at 9,500 the params carry 3,000 and 500.
     * FAIL_ERROR also adds message as error_message, which may be null; any code other than the
     * three in ShowEvent sends nothing.
     */
    final void reportShow(@NonNull int event, @NonNull AdPlacement placement, @NonNull MediationRequest mediationRequest, @Nullable String message) {
        long currentTimeMillis = System.currentTimeMillis();
        long sinceRequest = currentTimeMillis - mediationRequest.requestTimestamp;
        long sinceShow = currentTimeMillis - placement.timestamp;
        if (event != ShowEvent.SUCCESS) {
            if (event == ShowEvent.FAIL_ERROR) {
                Map<String, Object> timingParams = this.eventMapper.timingParams(placement, sinceRequest, sinceShow);
                timingParams.put("error_message", message);
                MediationReporter.sendEvent(h.FAIRBID_SHOW_FAIL_ERROR, timingParams, null);
            } else if (event != ShowEvent.FAIL_TIMEOUT) {
            } else {
                MediationReporter.sendEvent(h.FAIRBID_SHOW_FAIL_TIMEOUT, this.eventMapper.timingParams(placement, sinceRequest, sinceShow), null);
            }
        } else {
            MediationReporter.sendEvent(h.FAIRBID_SHOW_SUCCESS, this.eventMapper.timingParams(placement, sinceRequest, sinceShow), null);
        }
    }

    @Override
    public final void onEvent(@NonNull Object event) {
        // A non-BaseEvent here throws ClassCastException.
        BaseEvent baseEvent = (BaseEvent) event;
        // Only display events (type 1) carry tracking information
        if (baseEvent.getEventType() == DisplayEvents.DISPLAY_EVENT) {
            DisplayEvent displayEvent = (DisplayEvent) baseEvent;
            // Result-only events are skipped, so their placements register no tracking listeners.
            if (!displayEvent.isResultOnly) {
                final AdPlacement placementShow = displayEvent.placement;
                AdDisplay adDisplay = displayEvent.adDisplay;
                final MediationRequest mediationRequest = displayEvent.request;
                // Untrackable placements get no listeners at all, so no show, impression, click or
                // completion is reported for them.
                if (placementShow.isTrackable()) {
                    Constants.AdType adType = placementShow.info.adType;
                    TrackingUrls trackingUrls = placementShow.networkResult.getTrackingUrls();
                    final String impressionUrl = trackingUrls.impressionUrl;
                    // Fires once the display outcome is known; only a result identical to
                    // Boolean.TRUE counts, so false, null or an error reports nothing here.
                    adDisplay.adDisplayedListener.addResultListener(new SettableFuture.Listener() {
                        @Override
                        public final void onComplete(Object result, Throwable error) {
                            Boolean displayed = (Boolean) result;
                            Logger.debug("TrackingEventReporter - result: " + displayed);
                            if (displayed == Boolean.TRUE) {
                                // skipShowReport suppresses only the show-success event; the
                                // impression URL is still hit.
                                if (!mediationRequest.skipShowReport) {
                                    reportShow(ShowEvent.SUCCESS, placementShow, mediationRequest, null);
                                }
                                if (!TextUtils.isEmpty(impressionUrl)) {
                                    Logger.automation("Reporting 'impression': " + impressionUrl);
                                    HttpConnection<?> request = HttpClient.newRequest(impressionUrl).build();
                                    executor.submit(request);
                                    // Returning skips the missing-URL debug log below.
                                    return;
                                }
                                Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found");
                            }
                        }
                    }, this.executor);
                    // Handles failures only, because success is reported through the displayed
                    // future above. A TIMEOUT error type maps to FAIL_TIMEOUT; any other failure,
                    // including one with null errorInfo, maps to FAIL_ERROR with the result's
                    // error message.
                    adDisplay.displayEventStream.addListener(new EventStream.EventListener() {
                        @Override
                        public final void onEvent(Object event) {
                            DisplayResult result = (DisplayResult) event;
                            Logger.debug("TrackingEventReporter - DisplayResult: " + result);
                            if (!result.isSuccess) {
                                DisplayResult.ErrorInfo errorInfo = result.errorInfo;
                                if (errorInfo != null && errorInfo.type == DisplayResult.ErrorType.TIMEOUT) {
                                    reportShow(ShowEvent.FAIL_TIMEOUT, placementShow, mediationRequest, null);
                                    return;
                                }
                                String errorMessage = result.getErrorMessage();
                                reportShow(ShowEvent.FAIL_ERROR, placementShow, mediationRequest, errorMessage);
                            }
                        }
                    }, this.executor);
                    final String clickUrl = trackingUrls.clickUrl;
                    // Clicks are tracked only when the placement has a click URL.
                    if (!TextUtils.isEmpty(clickUrl)) {
                        if (adType == Constants.AdType.BANNER) {
                            // Banners can be clicked repeatedly, so every click is reported
                            adDisplay.clickEventStream.addListener(new EventStream.EventListener() {
                                @Override
                                public final void onEvent(Object event) {
                                    // Only a Boolean.TRUE event counts as a click; anything else
                                    // is logged.
                                    if (event == Boolean.TRUE) {
                                        reportClick(clickUrl);
                                        return;
                                    }
                                    Logger.debug("TrackingEventReporter - Click callback not successful");
                                }
                            }, this.executor);
                        } else {
                            // Other ad types report only the first click, because the listener
                            // sits on the stream's first-event future; later clicks are not
                            // tracked, and an error in that future is logged instead.
                            adDisplay.clickEventStream.getFirstEventFuture()
                                    .addListener(new FutureCallbacks.ResultCallback(adDisplay.clickEventStream.getFirstEventFuture()) {
                                        @Override
                                        public final void onResult(Object result, Exception error) {
                                            if (error == null) {
                                                reportClick(clickUrl);
                                                return;
                                            }
                                            Logger.debug("TrackingEventReporter - Click callback not successful - " + error);
                                        }
                                    }, this.executor);
                        }
                    }
                    final String completionUrl = trackingUrls.completionUrl;
                    // Completion is tracked only for rewarded placements that have a completion
                    // URL.
                    if (!TextUtils.isEmpty(completionUrl) && adType == Constants.AdType.REWARDED) {
                        adDisplay.rewardListener.addListener(new FutureCallbacks.ResultCallback(adDisplay.rewardListener) {
                            @Override
                            public final void onResult(Object result, Exception error) {
                                // A reward result of Boolean.TRUE sends the completion request;
                                // otherwise the error, possibly null, is logged.
                                if (result == Boolean.TRUE) {
                                    RewardedOptions rewardedOptions = mediationRequest.rewardedOptions;
                                    // Completion params come from the request's rewarded options
                                    // and the completion URL, and travel as the request body.
                                    CompletionParams completionParams = CompletionParams.builder().withRewardedOptions(rewardedOptions).build(completionUrl);
                                    Logger.automation("Reporting 'completion': " + completionUrl);
                                    HttpConnection<?> request = HttpClient.newRequest(completionUrl).setBody(new ParamsBody(completionParams.params)).build();
                                    executor.submit(request);
                                    return;
                                }
                                Logger.debug("TrackingEventReporter - Completion callback not successful - " + error);
                            }
                        }, this.executor);
                    }
                }
            }
        }
    }

    /**
     * Codes accepted by reportShow.
     */
    static final class ShowEvent {
        /**
         * reportShow compares against these values; any other int sends no event.
         */
        public static final int FAIL_ERROR = 2;
        public static final int FAIL_TIMEOUT = 3;
        public static final int SUCCESS = 1;
    }
}
