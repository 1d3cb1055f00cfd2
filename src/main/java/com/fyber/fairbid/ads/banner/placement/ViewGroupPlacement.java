/*
 * Places the banner directly in a caller-supplied container instead of a popup: attach adds it at
 * MATCH_PARENT size with horizontal centering, detach removes it from whatever parent holds it,
 * and create does nothing because attaching alone puts the view on screen.
 */
package com.fyber.fairbid.ads.banner.placement;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

public final class ViewGroupPlacement implements BannerPlacement {
    private ViewGroup container;

    public ViewGroupPlacement(ViewGroup container) {
        this.container = container;
    }

    @Override
    public final void create(BannerView bannerView) { }

    @Override
    public final void detach(BannerView bannerView) {
        // Removing from the current parent rather than from container also covers a view moved
        // elsewhere; a view with no parent is left alone.
        ViewParent parent = bannerView.getParent();
        if (parent != null) {
            ((ViewManager) parent).removeView(bannerView);
        }
    }

    @Override
    public final void attach(BannerView bannerView, Activity activity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(bannerView, params);
    }

}
