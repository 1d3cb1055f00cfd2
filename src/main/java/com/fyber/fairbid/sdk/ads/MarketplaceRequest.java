package com.fyber.fairbid.sdk.ads;

import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AdRequest;

/**
 * The request a marketplace fill is for: the mediation request (which a banner shows with) and the auction
 * request.
 */
public final class MarketplaceRequest {
    public final MediationRequest mediationRequest;
    public final AdRequest adRequest;

    /**
     * Both are kept as given; the mediation request can also be reached through
     * adRequest.mediationRequest.
     */
    public MarketplaceRequest(MediationRequest mediationRequest, AdRequest adRequest) {
        this.mediationRequest = mediationRequest;
        this.adRequest = adRequest;
    }
}
