/*
 * Drives one banner placement row in the test suite. The request button starts a fetch through the
 * controller, and the fetch listener stores the result and calls showBanner, which asks the
 * controller to show the placement and attaches the returned banner view to the row's placeholder
 * container. The show button here works as a remove control: it destroys the banner and clears the
 * fetch state so a new request can start. The fields outlive row views, so bindViews restores the
 * spinner, the loaded banner or the result from the stored future and wrapper when a row is
 * rebound.
 */
package com.fyber.fairbid.sdk.testsuite.placements;

import android.view.View;
import android.view.ViewGroup;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;

/**
 * {@link PlacementHolder} implementation for banner ad placements.
 */
final class BannerPlacementHolder extends PlacementHolder {
    /**
     * Future of the latest fetch; null means no request since the last removal, and bindViews then
     * leaves the row idle.
     */
    private SettableFuture<FetchResult> fetchFuture;
    private ViewGroup container;
    private FetchResult fetchResult;
    /**
     * Banner from a successful display, kept across rebinds so its view can be attached to a new
     * container.
     */
    private BannerWrapper bannerWrapper;
    /**
     * True while a banner is displayed; while it is true the request button ignores clicks.
     */
    private boolean showing = false;

    BannerPlacementHolder(final PlacementController.Placement placement, final PlacementController controller) {
        super(placement, controller);
    }

    /**
     * Records the flag even when no row is bound, so the request gate stays correct; only the
     * button styling needs a bound view. An enabled show button means there is a banner to remove.
     */
    private void setShowButtonState(final boolean showing) {
        this.showing = showing;
        if (showButton == null) {
            return;
        }

        showButton.setEnabled(showing);
        if (showing) {
            showButton.setBackgroundResource(R.drawable.fb_ts_button_background_default);
        } else {
            showButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled);
        }
    }

    /**
     * Shows only after a successful fetch and while a row is bound; a failed fetch turns the spinner
     * off. A banner already on screen is destroyed first so two are never attached.
     */
    private void showBanner() {
        if (fetchResult == null || !fetchResult.isSuccess()) {
            if (itemView != null) {
                setLoading(false);
                setShowButtonState(false);
            }
            return;
        }
        if (fetchResult != null && itemView != null) {
            if (showing) {
                releaseBanner();
            }
            // The listener runs on the shared executor and checks itemView again because the row
            // may be recycled while the display is pending; in that case the wrapper is still kept
            // and bindViews attaches its view on the next bind.
            controller.show(placement.name).displayEventStream.getFirstEventFuture().addListener(new SettableFuture.Listener<DisplayResult>() {
                @Override
                public void onComplete(DisplayResult displayResult, Throwable throwable) {
                    if (displayResult.isSuccess) {
                        bannerWrapper = displayResult.bannerWrapper;
                        if (itemView != null) {
                            container.addView(bannerWrapper.getRealBannerView());
                            setLoading(false);
                            setShowButtonState(true);
                        }
                    } else {
                        if (itemView != null) {
                            setLoading(false);
                            setShowButtonState(false);
                        }
                    }
                }
            }, PlacementHolder.executor);
        }
    }

    /**
     * Stores the result before calling showBanner, which reads it from the field; the throwable is
     * not read, so an exceptional fetch with a null result takes the failure path.
     */
    private final SettableFuture.Listener<FetchResult> fetchListener = new SettableFuture.Listener<FetchResult>() {
        @Override
        public void onComplete(final FetchResult fetchResult, final Throwable throwable) {
            BannerPlacementHolder.this.fetchResult = fetchResult;
            showBanner();
        }
    };


    @Override
    protected final void onRecycle() {
        super.onRecycle();
        // Detaches the banner view from the old row's placeholder so the same view can be added to
        // another container later, since a view can have only one parent; the wrapper itself stays
        // alive.
        container.removeAllViews();
        container = null;
    }

    @Override
    protected final void bindViews(final View itemView) {
        container = itemView.findViewById(R.id.banner_placeholder);
        setShowButtonState(false);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!showing) {
                    fetchFuture = controller.fetch(placement.name);
                    fetchFuture.addListener(fetchListener, executor);
                    setLoading(true);
                }
            }
        });

        // Rebind restore: a pending fetch shows the spinner, a finished fetch with a banner
        // re-attaches its view after clearing the placeholder, and a finished fetch without a
        // banner reruns showBanner, which shows again or resets the buttons on failure.
        if (fetchFuture != null) {
            if (!fetchFuture.isDone()) {
                setLoading(true);
            } else if (bannerWrapper != null) {
                container.removeAllViews();
                container.addView(bannerWrapper.getRealBannerView());
                setLoading(false);
                setShowButtonState(true);
            } else {
                showBanner();
            }
        }

        // The fields are reset even when there is no banner, so the next bind starts idle.
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (bannerWrapper != null) {
                    bannerWrapper.destroyBanner(true);
                    container.removeAllViews();
                    setShowButtonState(false);
                }
                bannerWrapper = null;
                fetchFuture = null;
                fetchResult = null;
            }
        });
    }

    /**
     * Called by the adapter for each banner holder; it does nothing without a banner, and the
     * container may already be null after a recycle.
     */
    public final void releaseBanner() {
        if (bannerWrapper != null) {
            bannerWrapper.destroyBanner(true);
            bannerWrapper = null;
            if (container != null) {
                container.removeAllViews();
            }
            setShowButtonState(false);
        }
    }
}
