package com.fyber.fairbid.ads.banner;

import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.banner.placement.BannerLayout;

/**
 * Where a banner goes: at the bottom of the activity (the default), at its top, or inside a ViewGroup of the
 * app. Two options with the same placement are equal, so showing a banner again with equal options shows the
 * same banner.
 */
public final class BannerOptions {

    @NonNull
    public final BannerLayout internalOptions = new BannerLayout();

    public BannerOptions placeAtTop() {
        internalOptions.setGravity(Gravity.TOP);
        return this;
    }

    public BannerOptions placeInContainer(@NonNull ViewGroup container) {
        internalOptions.container = container;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BannerOptions && internalOptions.equals(((BannerOptions) o).internalOptions);
    }

    @Override
    public int hashCode() {
        // Hashes only the container, so options without one all hash to 0; equality is left to
        // BannerLayout.equals.
        return internalOptions.container != null ? internalOptions.container.hashCode() : 0;
    }
}
