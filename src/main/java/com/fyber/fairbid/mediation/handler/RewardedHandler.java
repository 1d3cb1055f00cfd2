/*
 * Forwards every BaseAdHandler hook for the REWARDED ad type to the registered RewardedListener,
 * with the placement id as a decimal string. It also reports reward completion: attachListeners
 * adds a listener on the display's reward future and calls onCompletion with whether the reward
 * was granted. Each callback reads listenerRef at call time and is dropped when no listener is
 * set.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.config.MediationConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class RewardedHandler extends BaseAdHandler<RewardedListener> {

    public RewardedHandler(@NonNull FairBid.Settings sdkConfig, @NonNull ScheduledExecutorService scheduler, @NonNull GlobalPauseSignal pauseSignal, @NonNull ExecutorService callbackExecutorService, MediationConfig mediation) {
        // The ExecutorService becomes the base callbackExecutor, which also runs the reward
        // listener added below.
        super(Constants.AdType.REWARDED, sdkConfig, scheduler, pauseSignal, callbackExecutorService, mediation);
    }

    @Override
    protected final void notifyShow(int placementId, @NonNull ImpressionData impressionData) {
        RewardedListener listener = listenerRef.get();

        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void notifyShowFailure(int placementId, @NonNull ImpressionData impressionData) {
        RewardedListener listener = listenerRef.get();

        if (listener != null) {
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void notifyAvailability(int placementId, boolean isAvailable) {
        RewardedListener listener = listenerRef.get();

        if (listener != null) {
            if (isAvailable) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    protected final void attachListeners(@NonNull final DisplayEvents.DisplayEvent displayEvent) {
        // The base listeners go on first, so show, show failure, hide and click are still reported
        // alongside completion.
        super.attachListeners(displayEvent);
        final int placementId = displayEvent.placementId;
        final AdDisplay adDisplay = displayEvent.adDisplay;

        // Runs on callbackExecutor when the reward future completes. The listener is read only
        // then, so one set after the display began still gets the completion.
        adDisplay.rewardListener.addResultListener(new SettableFuture.Listener() {
            @Override
            public final void onComplete(Object result, Throwable exception) {
                Boolean rewarded = (Boolean) result;
                // A null result, as after an exception, counts as not completed, the same as
                // false; onCompletion still fires, with false.
                boolean completed = rewarded != null && rewarded;

                RewardedListener listener = listenerRef.get();

                if (listener != null) {
                    listener.onCompletion(Integer.toString(placementId), completed);
                }
            }
        }, callbackExecutor);
    }

    @Override
    protected final void notifyHide(int placementId) {
        RewardedListener listener = listenerRef.get();

        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    protected final void notifyClick(int placementId) {
        RewardedListener listener = listenerRef.get();

        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    protected final void notifyRequestStart(int placementId) {
        RewardedListener listener = listenerRef.get();

        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

}
