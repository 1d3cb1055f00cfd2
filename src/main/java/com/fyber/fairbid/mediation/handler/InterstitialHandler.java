/*
 * Forwards every BaseAdHandler hook for the INTERSTITIAL ad type to the registered
 * InterstitialListener, turning the numeric placement id into its decimal string. Each hook reads
 * listenerRef once and drops the callback when no listener is set.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.config.MediationConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class InterstitialHandler extends BaseAdHandler<InterstitialListener> {

    /**
     * The ExecutorService becomes the base callbackExecutor, so the hooks below run on it, apart
     * from the base's direct result-only show failure.
     */
    public InterstitialHandler(@NonNull FairBid.Settings sdkConfig, @NonNull ScheduledExecutorService scheduler, @NonNull GlobalPauseSignal pauseSignal, @NonNull ExecutorService callbackExecutorService, MediationConfig mediation) {
        super(Constants.AdType.INTERSTITIAL, sdkConfig, scheduler, pauseSignal, callbackExecutorService, mediation);
    }

    @Override
    protected final void notifyShow(int placementId, @NonNull ImpressionData impressionData) {
        // Read once into a local so a concurrent setListener cannot swap the listener between the
        // null check and the call.
        InterstitialListener listener = listenerRef.get();

        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void notifyShowFailure(int placementId, @NonNull ImpressionData impressionData) {
        InterstitialListener listener = listenerRef.get();

        if (listener != null) {
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void notifyAvailability(int placementId, boolean isAvailable) {
        InterstitialListener listener = listenerRef.get();

        if (listener != null) {
            if (isAvailable) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    protected final void notifyHide(int placementId) {
        InterstitialListener listener = listenerRef.get();

        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    protected final void notifyClick(int placementId) {
        InterstitialListener listener = listenerRef.get();

        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    protected final void notifyRequestStart(int placementId) {
        InterstitialListener listener = listenerRef.get();

        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }
}
