/*
 * Wraps a loaded Inneractive fullscreen unit controller as a cached ad that can expire or be
 * shown. The constructor takes over the TypedAd's expiry callback, so an expiry notifies whatever
 * ExpiryListener is registered at that moment and then destroys the controller. Each show call
 * creates a fresh AdDisplay, binds it to a new AdEventsListener, cancels the expiry and shows the
 * unit.
 */
package com.fyber.fairbid.ads.cache;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.adapters.ExchangeAdapter;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.util.q;

import java.lang.ref.WeakReference;

public final class InneractiveCachedFullscreenAd implements CachedAd {
    private CachedAd.ExpiryListener expiryListener;
    private final ContextReference contextReference;
    private final InneractiveFullscreenUnitController unitController;
    /**
     * The adapter is held weakly, so show returns null once the adapter is no longer reachable.
     */
    private final WeakReference<ExchangeAdapter> adapterReference;
    private final TypedAd expiryHandler;

    public InneractiveCachedFullscreenAd(ContextReference contextReference, TypedAd expiryHandler, ExchangeAdapter sdkAdapter, InneractiveFullscreenUnitController inneractiveFullscreenUnitController) {
        this.contextReference = contextReference;
        unitController = inneractiveFullscreenUnitController;
        adapterReference = new WeakReference<>(sdkAdapter);
        this.expiryHandler = expiryHandler;
        // The callback reads expiryListener only when the expiry fires, so a listener set later
        // through setExpiryListener is still used. With none set, the controller is destroyed
        // anyway.
        expiryHandler.listener = new TimedAd.ExpiryCallback() {
            @Override
            public final void onExpired() {
                if (expiryListener != null) {
                    expiryListener.onExpired(false);
                }

                unitController.destroy();
            }
        };
    }

    @Override
    public final void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
        this.expiryListener = expiryListener;
    }

    @Override
    public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
        ExchangeAdapter adapter = q.a(adapterReference);
        // Without an adapter no AdDisplay is created, and the caller must handle the null result.
        if (adapter == null) {
            return null;
        }

        AdDisplay adDisplay = AdDisplay.newBuilder().build();
        boolean isRewarded = displayOptions.getAdType() == Constants.AdType.REWARDED;
        AdEventsListener eventsListener = new AdEventsListener(contextReference, adDisplay, isRewarded);
        // The events listener is replaced on each show, so events always reach the AdDisplay
        // returned by the latest call.
        unitController.setEventsListener(eventsListener);

        // A rewarded show adds a video content controller that uses the same listener, which is
        // how onCompleted reaches AdEventsListener and settles the reward to true.
        if (isRewarded) {
            // ensure that video content listener is added
            InneractiveFullscreenVideoContentController inneractiveFullscreenVideoContentController = new InneractiveFullscreenVideoContentController();
            unitController.addContentController(inneractiveFullscreenVideoContentController);
            inneractiveFullscreenVideoContentController.setEventsListener(eventsListener);
        }

        // Expiry is cancelled before showing so the expiry callback cannot destroy the controller
        // while the ad is on screen.
        expiryHandler.cancelExpiry();
        // The held activity is preferred; the application context is the fallback when no activity
        // is held.
        unitController.show(contextReference.activity == null ? contextReference.getApp() : contextReference.activity);

        return adDisplay;
    }
}
