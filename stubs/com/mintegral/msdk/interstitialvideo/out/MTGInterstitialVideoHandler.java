/*
 * Stand-in for com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler: loads and shows an
 * interstitial video for a unit the inventory lists.
 */
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

public class MTGInterstitialVideoHandler {
    private final InterstitialVideoAd ad;

    public MTGInterstitialVideoHandler(Context context, String unitId) {
        ad = new InterstitialVideoAd(unitId);
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        ad.setListener(listener);
    }

    public void load() {
        ad.load(false, null);
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void show() {
        ad.show();
    }
}
