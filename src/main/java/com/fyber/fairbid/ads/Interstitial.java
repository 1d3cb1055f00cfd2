package com.fyber.fairbid.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * Interstitial ads, by the placement ids of the configuration (decimal numbers; another id throws
 * NumberFormatException). Call after FairBid.start; the listener hears of each request and show.
 */
public final class Interstitial {

    private Interstitial() {
    }

    public static void setInterstitialListener(@Nullable InterstitialListener listener) {
        manager().setInterstitialListener(listener);
    }

    /**
     * Requests an ad: the listener hears onRequestStart, then onAvailable or onUnavailable.
     */
    public static void request(@NonNull String placementId) {
        // The id is parsed before anything is submitted, so a bad id throws with nothing queued.
        manager().submitRequest(new MediationRequest(Constants.AdType.INTERSTITIAL, Integer.parseInt(placementId)));
    }

    public static boolean isAvailable(@NonNull String placementId) {
        return manager().isAvailable(Constants.AdType.INTERSTITIAL, Integer.parseInt(placementId));
    }

    /**
     * Shows the available ad over the activity, which must be the app's resumed activity; without an available
     * ad the listener hears onShowFailure.
     */
    public static void show(@NonNull String placementId, @NonNull Activity activity) {
        // Interstitials take no options; the activity is not passed on to the manager.
        manager().show(Constants.AdType.INTERSTITIAL, Integer.parseInt(placementId), null);
    }

    /**
     * Shared by Banner and Rewarded: throws IllegalStateException before FairBid.start instead of
     * handing back null.
     */
    static MediationManager manager() {
        MediationManager manager = MediationManager.getInstance();
        if (manager == null) {
            throw new IllegalStateException("FairBid has not been started");
        }
        return manager;
    }
}
