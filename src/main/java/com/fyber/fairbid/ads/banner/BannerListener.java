package com.fyber.fairbid.ads.banner;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * The calls a banner placement makes to the app, on the main thread: onRequestStart when a request starts,
 * onLoad when its banner is in, onShow for each impression (also after a refresh), onClick on the first click
 * of a display, and onError when no banner could be loaded or shown.
 */
public interface BannerListener {
    /**
     * Only for explicit loads; BannerAdView's refreshes skip it.
     */
    void onLoad(String placementId);

    void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData);

    void onClick(String placementId);

    void onRequestStart(@NonNull String placementId);

    /**
     * A failed refresh is not reported here; the earlier banner stays on screen.
     */
    void onError(String placementId, BannerError error);
}
