/*
 * Holds banner layout options: per-network creative sizes with a 320x50 default, a gravity that
 * defaults to bottom, and an optional container group that BannerAdRegistry uses to pick a
 * placement. sizeFor returns the network's size, or the default when none is set.
 */
package com.fyber.fairbid.ads.banner.placement;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.mediation.Network;

import java.util.EnumMap;

public final class BannerLayout {

    public EnumMap<Network, CreativeSize> sizes = new EnumMap<>(Network.class);
    CreativeSize size;
    public CreativeSize defaultSize = CreativeSize.BANNER_320_50;
    int gravity = Gravity.BOTTOM;
    public ViewGroup container;
    public View view;

    public CreativeSize sizeFor(Network network) {
        CreativeSize size = sizes.get(network);
        return size == null ? defaultSize : size;
    }

    public void setGravity(int gravity) {
        // Setting a gravity clears any container, so the banner goes back to a gravity-based
        // placement instead of a view group.
        container = null;
        this.gravity = gravity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BannerLayout layout = (BannerLayout) o;

        // size and view are left out of equality; only container, gravity, default size and sizes
        // are compared.
        if (container != null ? !container.equals(layout.container) : layout.container != null)
            return false;

        return gravity == layout.gravity && defaultSize.equals(layout.defaultSize)
                && sizes.equals(layout.sizes);
    }
}
