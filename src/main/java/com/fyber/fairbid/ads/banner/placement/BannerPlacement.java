package com.fyber.fairbid.ads.banner.placement;

import android.app.Activity;

/**
 * How a banner view is put on screen: create once its banner has loaded, attach to show it over the activity,
 * detach to take it off screen.
 */
public interface BannerPlacement {
    void create(BannerView bannerView);

    void attach(BannerView bannerView, Activity activity);

    /**
     * Only takes the view off screen; attach can show it again.
     */
    void detach(BannerView bannerView);
}
