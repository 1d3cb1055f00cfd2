package com.fyber.fairbid.model.ad;

import com.fyber.fairbid.auction.AuctionRequestBuilder;

/**
 * Where an exchange ad came from: the auction request as built (the sandbox variant in sandbox mode) and the
 * exchange endpoint it went to.
 */
public final class AdMetadata {
    public final AuctionRequestBuilder request;
    public final String endpoint;

    /**
     * Kept as given; the request is held as its builder rather than as a finished request.
     */
    public AdMetadata(AuctionRequestBuilder request, String endpoint) {
        this.request = request;
        this.endpoint = endpoint;
    }
}
