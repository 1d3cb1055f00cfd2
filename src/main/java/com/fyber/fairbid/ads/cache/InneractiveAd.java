/*
 * Fixes TypedAd's payload type to g, so the payload travels with the ad's id, type, placement,
 * price, metadata and expiry timer.
 */
package com.fyber.fairbid.ads.cache;

import com.fyber.fairbid.model.ad.AdMetadata;

public final class InneractiveAd extends TypedAd<com.fyber.inneractive.sdk.d.g> {

    public InneractiveAd(String adId, String adType, String placementId, double price, long expiryMillis, AdMetadata data, com.fyber.inneractive.sdk.d.g payload) {
        super(adId, adType, placementId, price, expiryMillis, data, payload);
    }
}
