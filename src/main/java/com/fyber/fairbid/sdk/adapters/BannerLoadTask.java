/*
 * Runs on the UI thread after a banner cached ad's view-creation task. When the AppLovinAdView
 * exists, one BannerAdListener is attached as its load, click and display listener, and the next
 * ad is requested; otherwise the fetch future fails.
 */
package com.fyber.fairbid.sdk.adapters;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;

final class BannerLoadTask implements Runnable {
    final AppLovinNetworkAdapter.BannerCachedAd bannerAd;
    final SettableFuture future;

    BannerLoadTask(AppLovinNetworkAdapter.BannerCachedAd cachedAd, SettableFuture future) {
        this.bannerAd = cachedAd;
        this.future = future;
    }

    @Override
    public void run() {
        if (bannerAd.adView != null) {
            bannerAd.listener = bannerAd.adapter.new BannerAdListener(bannerAd, bannerAd.adView, bannerAd.display);
            // The listeners are set before loadNextAd so the load result is not missed.
            bannerAd.adView.setAdLoadListener(bannerAd.listener);
            bannerAd.adView.setAdClickListener(bannerAd.listener);
            bannerAd.adView.setAdDisplayListener(bannerAd.listener);

            bannerAd.adView.loadNextAd();
        } else {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
        }
    }
}
