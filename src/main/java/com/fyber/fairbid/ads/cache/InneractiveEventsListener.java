/*
 * Translates the ad SDK's banner view and video callbacks into events on one AdDisplay. An
 * impression becomes a SUCCESS display result unless displayAd has set suppressImpression, and
 * clicks go to the click stream. Expand, collapse, resize, internal browser close and external app
 * open become banner events, and the first three also push the new height through the cached ad's
 * wrapper. The ad and adapter are held weakly, so the listener does not keep them alive.
 */
package com.fyber.fairbid.ads.cache;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.fyber.inneractive.sdk.util.q;

import java.lang.ref.WeakReference;

public final class InneractiveEventsListener implements InneractiveAdViewEventsListener, VideoContentListener {
    private final WeakReference<InneractiveCachedAd> adRef;
    private final WeakReference<NetworkAdapter> adapterRef;
    private final ContextReference contextRef;
    private final AdDisplay display;
    private final boolean muted;
    /**
     * Set by displayAd before it sends its own display result and never reset here, so every later
     * impression stays silent as well.
     */
    boolean suppressImpression = false;
    private boolean completed = false;

    public InneractiveEventsListener(ContextReference contextRef, NetworkAdapter adapter, InneractiveCachedAd cachedAd, AdDisplay display) {
        this.contextRef = contextRef;
        this.adRef = new WeakReference<>(cachedAd);
        this.adapterRef = new WeakReference<>(adapter);
        this.display = display;
        this.muted = false;
    }

    @Override
    public final void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error) {
    }

    @Override
    public final void onAdImpression(InneractiveAdSpot adSpot) {
        if (!this.suppressImpression) {
            this.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
    }

    @Override
    public final void onAdClicked(InneractiveAdSpot adSpot) {
        this.display.clickEventStream.sendEvent(true);
    }

    @Override
    public final void onCompleted() {
        completed = true;
    }

    @Override
    public final void onProgress(int totalSeconds, int positionSeconds) {
    }

    @Override
    public final void onPlayerError() {
    }

    @Override
    public final void onAdCollapsed(InneractiveAdSpot adSpot) {
        // When the ad from q.a is null, or has no wrapper because displayAd has not run, only the
        // banner event is sent.
        InneractiveCachedAd ad = q.a(this.adRef);

        if (ad != null && ad.wrapper != null) {
            ad.wrapper.notifySizeChange();
        }

        this.display.adEventsStream.sendEvent(com.fyber.fairbid.common.banner.BannerEvent.COLLAPSED);
    }

    @Override
    public final void onAdExpanded(InneractiveAdSpot adSpot) {
        // Unlike collapse, expansion emits the event before pushing the size change.
        this.display.adEventsStream.sendEvent(com.fyber.fairbid.common.banner.BannerEvent.EXPANDED);

        InneractiveCachedAd ad = q.a(this.adRef);

        if (ad != null && ad.wrapper != null) {
            ad.wrapper.notifySizeChange();
        }
    }

    @Override
    public final void onAdResized(InneractiveAdSpot adSpot) {
        this.display.adEventsStream.sendEvent(com.fyber.fairbid.common.banner.BannerEvent.RESIZED);
        InneractiveCachedAd ad = q.a(this.adRef);

        if (ad != null && ad.wrapper != null) {
            ad.wrapper.notifySizeChange();
        }
    }

    @Override
    public final void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {
        this.display.adEventsStream.sendEvent(com.fyber.fairbid.common.banner.BannerEvent.CLOSE_INTERNAL_BROWSER);
    }

    @Override
    public final void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {
        this.display.adEventsStream.sendEvent(com.fyber.fairbid.common.banner.BannerEvent.OPEN_EXTERNAL_APP);
    }
}
