package com.fyber.fairbid.ads.cache;

import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.spot.AdContent;
import com.fyber.inneractive.sdk.spot.AdSpot;

/**
 * A spot for content the exchange already delivered and the SDK loaded: it makes no request of its own, and holds
 * the content and the controller that shows it until destroyed.
 */
public final class ExchangeAdSpot implements AdSpot {
    private InneractiveUnitController<?> controller;
    private AdContent content;

    public ExchangeAdSpot(InneractiveUnitController<?> controller, AdContent content) {
        this.controller = controller;
        this.content = content;
    }

    @Override
    public AdContent getAdContent() {
        return content;
    }

    @Override
    public InneractiveUnitController<?> getSelectedUnitController() {
        return controller;
    }

    @Override
    public void destroy() {
        // Dropping both references lets the controller and content be collected; after this both
        // getters return null.
        controller = null;
        content = null;
    }
}
