package com.fyber.fairbid.ads.banner.placement;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view that hosts a network's banner (a BannerWrapper's view), centred; its size is the banner's.
 */
public abstract class BannerView extends FrameLayout {

    /**
     * One banner request of the view. Once cancelled, its outcome is not shown.
     */
    public static final class Controller {
        public final MediationRequest request;
        /**
         * Volatile because destroy sets it and the result callbacks read it.
         */
        public volatile boolean cancelled;

        public Controller(MediationRequest request) {
            this.request = request;
        }
    }

    /**
     * Once true it stays true; BannerAdView checks it before each request and result.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * The latest request, null before the first load.
     */
    @Nullable
    public volatile Controller controller;
    @Nullable
    private BannerWrapper wrapper;
    @Nullable
    private BannerWrapper.OnSizeChangeListener sizeChangeListener;

    protected BannerView(Context context) {
        super(context);
    }

    /**
     * Puts the banner's view in place of the current one, which is destroyed.
     */
    protected void setBanner(BannerWrapper banner) {
        BannerWrapper previous = wrapper;
        wrapper = banner;
        // The old banner's view leaves the tree before its wrapper is destroyed.
        removeAllViews();
        if (previous != null) {
            previous.destroyBanner(true);
        }
        if (sizeChangeListener != null) {
            // Carries the listener over to each new banner.
            banner.setSizeChangeListener(sizeChangeListener);
        }
        View view = banner.getRealBannerView();
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Removes and destroys the banner's view.
     */
    protected void removeBanner() {
        removeAllViews();
        if (wrapper != null) {
            wrapper.destroyBanner(true);
            // Cleared so a second call does not destroy the same banner twice.
            wrapper = null;
        }
    }

    public void setOnSizeChangeListener(BannerWrapper.OnSizeChangeListener listener) {
        // Kept so banners set later get it too.
        sizeChangeListener = listener;
        if (wrapper != null) {
            wrapper.setSizeChangeListener(listener);
        }
    }

    public boolean isFullWidth() {
        return wrapper != null && wrapper.isUsingFullWidth();
    }

    /**
     * In px; 0 without a banner.
     */
    public int getAdWidth() {
        return wrapper != null ? wrapper.getAdWidth() : 0;
    }

    /**
     * In px; -1 means MATCH_PARENT, 0 without a banner.
     */
    public int getAdHeight() {
        return wrapper != null ? wrapper.getAdHeight() : 0;
    }
}
