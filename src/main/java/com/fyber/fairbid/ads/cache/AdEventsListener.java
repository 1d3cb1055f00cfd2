/*
 * Forwards fullscreen ad and video events from the Inneractive SDK into one AdDisplay. Clicks go
 * to its click stream, the first impression goes to its display stream, and dismissal and video
 * completion settle its reward and close listeners. Only a rewarded instance touches the reward
 * listener: completion sets it to true, and a dismissal sets it to false if it is not yet done.
 */
package com.fyber.fairbid.ads.cache;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of the Inneractive's InneractiveFullscreenAdEventsListener.
 * Used in order to report the events from an InneractiveFullscreenUnitController to the ad display.
 */
public final class AdEventsListener implements InneractiveFullscreenAdEventsListener, VideoContentListener {
    private final ContextReference contextReference;
    private final AdDisplay display;
    private final boolean rewarded;
    /**
     * Guards the display event so DisplayResult.SUCCESS is sent at most once, even if the SDK
     * reports several impressions or reports them from different threads.
     */
    private AtomicBoolean impressionReported = new AtomicBoolean(false);

    public AdEventsListener(ContextReference contextReference, AdDisplay display, boolean shouldListenToRewardEvents) {
        this.contextReference = contextReference;
        this.display = display;
        rewarded = shouldListenToRewardEvents;
    }

    @Override
    public final void onAdClicked(InneractiveAdSpot spot) {
        display.clickEventStream.sendEvent(true);
    }

    @Override
    public final void onAdDismissed(InneractiveAdSpot spot) {
        // The reward is settled before the close listener fires. A rewarded ad dismissed before
        // onCompleted resolves the reward to false, while an already settled reward is left as it
        // is.
        if (rewarded && !display.rewardListener.isDone()) {
            display.rewardListener.set(false);
        }
        display.closeListener.set(true);
    }

    @Override
    public final void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error) {
    }

    @Override
    public final void onAdImpression(InneractiveAdSpot spot) {
        if (impressionReported.compareAndSet(false, true)) {
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
    }

    @Override
    public final void onAdWillCloseInternalBrowser(InneractiveAdSpot spot) {
    }

    @Override
    public final void onAdWillOpenExternalApp(InneractiveAdSpot spot) {
    }

    @Override
    public final void onCompleted() {
        // Non-rewarded instances ignore completion, so their reward listener is never set here.
        if (rewarded) {
            // Video complete
            display.rewardListener.set(true);
        }
    }

    @Override
    public final void onPlayerError() {
    }

    @Override
    public final void onProgress(int totalSeconds, int positionSeconds) {
    }
}
