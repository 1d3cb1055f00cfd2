/*
 * Stand-in for com.google.android.gms.ads.AdListener: the load and display callbacks of InterstitialAd and
 * AdView; every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
