/*
 * Stand-in for com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler: loads an interstitial
 * video from a bid token (any non-empty token) and shows it.
 */
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

public class MTGBidInterstitialVideoHandler {
    private final InterstitialVideoAd ad;

    public MTGBidInterstitialVideoHandler(Context context, String unitId) {
        ad = new InterstitialVideoAd(unitId);
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        ad.setListener(listener);
    }

    public void loadFromBid(String token) {
        ad.load(true, token);
    }

    public boolean isBidReady() {
        return ad.isReady();
    }

    public void showFromBid() {
        ad.show();
    }
}
