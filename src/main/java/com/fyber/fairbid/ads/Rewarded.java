package com.fyber.fairbid.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * Rewarded ads, by the placement ids of the configuration (decimal numbers; another id throws
 * NumberFormatException). Call after FairBid.start; the listener hears of each request and show, and after a
 * show whether the user earned the reward.
 */
public final class Rewarded {

    private Rewarded() {
    }

    public static void setRewardedListener(@Nullable RewardedListener listener) {
        // Throws IllegalStateException before FairBid.start, like every call that goes through
        // Interstitial.manager.
        Interstitial.manager().setRewardedListener(listener);
    }

    /**
     * Requests an ad: the listener hears onRequestStart, then onAvailable or onUnavailable.
     */
    public static void request(@NonNull String placementId) {
        // A non-decimal id throws NumberFormatException before the request is built.
        Interstitial.manager().submitRequest(new MediationRequest(Constants.AdType.REWARDED, Integer.parseInt(placementId)));
    }

    public static boolean isAvailable(@NonNull String placementId) {
        return Interstitial.manager().isAvailable(Constants.AdType.REWARDED, Integer.parseInt(placementId));
    }

    public static void show(@NonNull String placementId, @NonNull Activity activity) {
        // Same as passing null options: no custom parameters go with the completion.
        show(placementId, null, activity);
    }

    /**
     * Shows the available ad over the activity, which must be the app's resumed activity; the options' custom
     * parameters go with the completion. Without an available ad the listener hears onShowFailure.
     */
    public static void show(@NonNull String placementId, @Nullable RewardedOptions options, @NonNull Activity activity) {
        // The options go to the manager; the activity does not.
        Interstitial.manager().show(Constants.AdType.REWARDED, Integer.parseInt(placementId), options);
    }
}
