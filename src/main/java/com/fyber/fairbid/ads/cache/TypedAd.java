/*
 * Adds a typed payload to TimedAd, so each subclass fixes the payload type while keeping the
 * expiry timer started by the superclass constructor.
 */
package com.fyber.fairbid.ads.cache;

import com.fyber.fairbid.model.ad.AdMetadata;

public abstract class TypedAd<T> extends TimedAd {

    public final T payload;

    public TypedAd(String adId, String adType, String placementId, double price, long expiryMillis, AdMetadata data, T payload) {
        super(adId, adType, placementId, price, expiryMillis, data);
        this.payload = payload;
    }
}
