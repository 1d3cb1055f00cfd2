/*
 * Runs when a timed ad's delayed expiry fires: it notifies the cached ad's expiry listener,
 * passing false, if one is set, then destroys the cached ad's unit controller.
 */
package com.fyber.fairbid.ads.cache;

public final class CachedAdExpiryCallback implements TimedAd.ExpiryCallback {
    final InneractiveCachedAd cachedAd;

    public CachedAdExpiryCallback(InneractiveCachedAd cachedAd) {
        this.cachedAd = cachedAd;
    }

    @Override
    public void onExpired() {
        if (cachedAd.expiryListener != null) {
            cachedAd.expiryListener.onExpired(false);
        }
        cachedAd.unitController.destroy();
    }
}
