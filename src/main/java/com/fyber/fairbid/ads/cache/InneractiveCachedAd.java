/*
 * Holds one cached exchange ad and turns it into a banner display on request. show records the
 * request and returns the AdDisplay at once, running displayAd on the main looper when a unit
 * controller exists. displayAd wraps the controller in a banner wrapper, emits it as the display
 * result, cancels the timed ad's expiry and marks the ad shown. The public fields are set outside
 * this class and cleared by the wrapper's full destroy.
 */
package com.fyber.fairbid.ads.cache;

import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.adapters.ExchangeAdapter;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.lang.ref.WeakReference;

public final class InneractiveCachedAd implements CachedAd {

    public WeakReference<ExchangeAdapter> requesterRef;
    private MediationRequest mediationRequest;
    public TypedAd typedAd;
    public InneractiveUnitController unitController;
    InneractiveBannerWrapper wrapper;
    public InneractiveEventsListener eventsListener;
    CachedAd.ExpiryListener expiryListener;
    public AdDisplay display;
    private final ContextReference contextReference;
    /**
     * Main-looper handler, so displayAd, which creates views, runs on the UI thread whichever
     * thread calls show.
     */
    private final Handler mainHandler;
    public boolean shown = false;

    public InneractiveCachedAd(ExchangeAdapter requester, MediationRequest request, ContextReference contextReference) {
        this.requesterRef = new WeakReference<>(requester);
        this.mediationRequest = request;
        // Every show call returns this same AdDisplay, so all callers observe the same streams.
        this.display = AdDisplay.newBuilder().build();
        this.contextReference = contextReference;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final AdDisplay show(MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions) {
        this.mediationRequest = request;

        if (unitController != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayAd();
                }
            });
        } else {
            // Without a unitController, displayAd sends the not-ready error at once.
            displayAd();
        }

        return display;
    }

    @Override
    public final void setExpiryListener(CachedAd.ExpiryListener listener) {
        // no-op
    }

    public final void displayAd() {
        // Only a successful display sets shown; the NOT_READY path leaves it false, so a later
        // call can still succeed.
        if (shown) {
            return;
        }

        if (mediationRequest == null || unitController == null || contextReference.getApp() == null) {
            display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, "Not yet ready to show", RequestFailure.UNKNOWN)));
            return;
        }

        // The banner frame is built with the application context, and the cast requires the
        // controller to be a banner view unit controller.
        wrapper = new InneractiveBannerWrapper(contextReference.getApp(), (InneractiveAdViewUnitController) unitController, this);

        final DisplayResult result = new DisplayResult(wrapper);

        // the display result is sent here, so the listener must not send another one on impression
        if (eventsListener != null) {
            eventsListener.suppressImpression = true;
        }

        // typedAd must be set by this point, since cancelExpiry is called on it right after the
        // result is sent.
        display.displayEventStream.sendEvent(result);

        // stop any pending expiration
        typedAd.cancelExpiry();

        shown = true;
    }
}
