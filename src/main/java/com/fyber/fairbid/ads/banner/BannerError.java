package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a banner could not be loaded or shown.
 */
public interface BannerError {
    String getErrorMessage();

    /**
     * For a cancelled load BannerAdView reports UNKNOWN.
     */
    RequestFailure getFailure();
}
