/*
 * Places a banner view directly over an activity's content with addContentView, sized to wrap its
 * content and centred horizontally at the layout's gravity. attach keeps a weak reference to the
 * activity and registers this object as a layout listener on the window's decor view. When the
 * decor view's width changes, for example on rotation, the banner is removed from its parent and
 * attached again, so its params and top inset are worked out afresh. detach removes the view and
 * the listener.
 */
package com.fyber.fairbid.ads.banner.placement;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import com.fyber.fairbid.internal.WindowUtils;

import java.lang.ref.WeakReference;

public final class ActivityBannerContainer implements View.OnLayoutChangeListener, BannerPlacement {

    private final BannerView adView;
    private final BannerLayout options;
    /**
     * Weak so the container does not keep the activity alive; it is replaced on every attach and
     * read by the listener and by listener removal.
     */
    private WeakReference<Activity> activityRef;

    public ActivityBannerContainer(BannerView adView, BannerLayout options) {
        this.adView = adView;
        this.options = options;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a width change triggers re-attachment; a change in height alone is ignored. The
        // listener is removed first because attach registers it again, and skipping the removal
        // would leave two registrations.
        if (oldRight - oldLeft != right - left) {
            removeLayoutListener();
            ViewGroup layout = (ViewGroup) adView.getParent();
            layout.removeView(adView);
            attach(adView, activityRef.get());
        }
    }

    private void removeLayoutListener() {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void detach(BannerView adView) {
        ViewParent parent = adView.getParent();
        if (parent != null) {
            ((ViewManager) parent).removeView(adView);
            removeLayoutListener();
        }
    }

    @Override
    public void create(BannerView adView) {

    }

    @Override
    public void attach(BannerView adView, Activity activity) {
        activityRef = new WeakReference<>(activity);
        FrameLayout.LayoutParams bannerParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.gravity = Gravity.CENTER_HORIZONTAL | options.gravity;

        Window window = activity.getWindow();
        boolean translucentStatusBar = WindowUtils.hasTranslucentStatusBar(window);

        activity.getWindow().getDecorView().addOnLayoutChangeListener(this);
        // Only top-gravity banners under a translucent status bar get a top margin equal to the
        // system UI inset, so they are not drawn beneath that bar.
        if (translucentStatusBar && options.gravity == Gravity.TOP) {
            View decorView = activity.getWindow().getDecorView();
            int systemUiInset = WindowUtils.getSystemUiInset(decorView.getRootView());
            bannerParams.setMargins(0, systemUiInset, 0, 0);
        }

        activity.addContentView(adView, bannerParams);
    }
}
