/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd: loads for an ad unit that the mediation configuration
 * names (standin.Inventory, key "admob") and fails with ERROR_CODE_NO_FILL otherwise; a loaded ad shows once
 * (opened at once; left application as the click and closed after MobileAds.PLAY_MILLIS). Every callback is posted
 * to the main Looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.Inventory;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String adUnitId;
    private volatile AdListener listener = new AdListener();
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener != null ? adListener : new AdListener();
    }

    public void loadAd(AdRequest request) {
        // A missing ad unit id gives onAdFailedToLoad here; the Google Mobile Ads InterstitialAd
        // throws IllegalStateException instead.
        if (adUnitId == null || request == null) {
            handler.post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST));
        } else if (Inventory.has("admob", adUnitId)) {
            loaded = true;
            handler.post(() -> listener.onAdLoaded());
        } else {
            handler.post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        handler.post(() -> listener.onAdOpened());
        handler.postDelayed(() -> listener.onAdLeftApplication(), MobileAds.PLAY_MILLIS);
        handler.postDelayed(() -> listener.onAdClosed(), MobileAds.PLAY_MILLIS);
        loaded = false;
    }
}
