package com.fyber.fairbid.internal;

import androidx.annotation.NonNull;

import com.fyber.FairBid;

/**
 * Whether a failed request of an ad type is retried automatically: interstitial and rewarded placements are,
 * banners are not (they refresh on their own).
 */
public final class AutoRequests {

    private AutoRequests() {
    }

    public static boolean isEnabled(@NonNull FairBid.Settings sdkConfig, @NonNull Constants.AdType adType) {
        // The result depends only on adType; BANNER and UNKNOWN give false.
        return adType == Constants.AdType.INTERSTITIAL || adType == Constants.AdType.REWARDED;
    }
}
