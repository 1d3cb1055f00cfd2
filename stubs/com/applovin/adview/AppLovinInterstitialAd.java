/*
 * Stand-in for com.applovin.adview.AppLovinInterstitialAd: makes interstitial dialogs. Rendering an ad posts,
 * on the main thread, its display, then after it has played a click on it and its closing to the dialog's listeners.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Opens no dialog and ignores the SDK and context, unlike AppLovin's, which shows the ad full
 * screen; a click is posted on every render, not only on a user tap.
 */
public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new Dialog();
    }

    private static final class Dialog implements AppLovinInterstitialAdDialog {
        private volatile AppLovinAdClickListener clickListener;
        private volatile AppLovinAdDisplayListener displayListener;

        @Override
        public void setAdClickListener(AppLovinAdClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            displayListener = listener;
        }

        @Override
        public void showAndRender(AppLovinAd ad) {
            if (ad == null) {
                return;
            }
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
            });
            main.postDelayed(() -> {
                if (clickListener != null) {
                    clickListener.adClicked(ad);
                }
            }, AppLovinIncentivizedInterstitial.PLAY_MILLIS);
            main.postDelayed(() -> {
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            }, AppLovinIncentivizedInterstitial.PLAY_MILLIS);
        }
    }
}
