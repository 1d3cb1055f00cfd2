package com.fyber.fairbid.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.banner.placement.BannerAdRegistry;

/**
 * Banner ads, by the placement ids of the configuration (decimal numbers). Call after FairBid.start; the
 * listener hears of each banner's request, load, impressions, first click and errors.
 */
public final class Banner {

    private Banner() {
    }

    public static void setBannerListener(@Nullable BannerListener listener) {
        // Throws IllegalStateException before FairBid.start.
        Interstitial.manager().setBannerListener(listener);
    }

    /**
     * Loads the placement's banner and shows it over the activity where the options say (null: at the bottom).
     * Showing a hidden banner with equal options shows it again; other options replace it.
     */
    public static void show(@NonNull String placementId, @Nullable BannerOptions options, @NonNull Activity activity) {
        // Called only for its check: throws IllegalStateException before FairBid.start.
        Interstitial.manager();
        // Null options mean the default, the bottom of the activity; a non-decimal id throws
        // NumberFormatException.
        BannerAdRegistry.show(Integer.parseInt(placementId), options != null ? options : new BannerOptions(), activity);
    }

    /**
     * Takes the banner off screen; show brings it back.
     */
    public static void hide(@NonNull String placementId) {
        // hide and destroy skip the started check; only the id is parsed.
        BannerAdRegistry.hide(Integer.parseInt(placementId));
    }

    /**
     * Removes the banner for good; a later show loads a new one.
     */
    public static void destroy(@NonNull String placementId) {
        BannerAdRegistry.destroy(Integer.parseInt(placementId));
    }
}
