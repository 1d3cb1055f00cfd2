/*
 * Holds either a loaded ad, built with the success constructor, or a failure with a null ad;
 * NetworkAdapter.fetch caches the ad only when isSuccess is true and it is non-null.
 */
package com.fyber.fairbid.mediation.abstr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;

/**
 * A network's fetch result: the loaded ad on success.
 */
public final class DisplayableFetchResult extends FetchResult {

    @Nullable
    private final CachedAd cachedAd;

    public DisplayableFetchResult(@NonNull CachedAd cachedAd) {
        this.cachedAd = cachedAd;
    }

    /**
     * Passes the failure to FetchResult and leaves the ad null.
     */
    public DisplayableFetchResult(@NonNull FetchFailure fetchFailure) {
        super(fetchFailure);
        this.cachedAd = null;
    }

    @Nullable
    public CachedAd getCachedAd() {
        return cachedAd;
    }
}
