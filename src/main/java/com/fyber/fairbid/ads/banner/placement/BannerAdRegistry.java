/*
 * Keeps one banner holder per banner id in a static concurrent map and drives show, hide and
 * destroy for it. show reuses a live holder whose options are equal, or replaces it, tearing down
 * the old view on its own activity's UI thread; it then loads and attaches on the given activity's
 * UI thread. Each holder's shown flag makes attach and detach happen once per transition, and its
 * destroyed flag lets destroy run once. destroy waits for the holder's load future, which the view
 * listener completes on load or error, then detaches, destroys the view and removes the map entry.
 * The public methods are synchronized on the class, but the UI work they post runs later.
 */
package com.fyber.fairbid.ads.banner.placement;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.SdkFrameworkHolder;
import com.fyber.fairbid.mediation.MediationManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BannerAdRegistry {

    /**
     * Keyed by banner id; an entry stays until a deferred destroy removes it or a show puts a new
     * holder in its place.
     */
    private static final ConcurrentHashMap<Integer, BannerHolder> holders = new ConcurrentHashMap<>();

    public synchronized static void hide(final int bannerId) {
        final BannerHolder holder = holders.get(bannerId);
        // Hides only a holder that is currently shown. Flipping shown to false here, before the
        // posted detach runs, makes a second hide a no-op and lets a later show attach again.
        if (holder == null || holder.adView == null || holder.adView.getContext() == null
                || !holder.shown.compareAndSet(true, false)) {
            return;
        }

        ((Activity) holder.adView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Banner - hide - container: " + holder.container);
                holder.container.detach(holder.adView);
            }
        });
    }

    public synchronized static void show(final int bannerId, final BannerOptions options, final Activity activity) {
        BannerHolder holder = holders.get(bannerId);
        // A new holder is built when none exists, it is destroyed, or the options differ by
        // BannerOptions.equals.
        boolean newAd = holder == null || holder.destroyed.get() || !holder.options.equals(options)
                || holder.bannerId != bannerId;
        if (newAd) {
            if (holder != null) {
                final BannerHolder previous = holder;
                // The replaced holder is not marked destroyed, and its map entry is simply
                // overwritten below. Its view is detached if shown and then destroyed on the UI
                // thread of the activity it was built with.
                if (previous.adView != null && previous.adView.getContext() != null) {

                    Activity sourceActivity = (Activity) previous.adView.getContext();
                    sourceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (previous.shown.compareAndSet(true, false)) {
                                Logger.debug("Banner - destroy - hide container: "
                                        + previous.container);
                                previous.container.detach(previous.adView);
                            }

                            Logger.debug("Banner - destroy - banner view: "
                                    + previous.adView);
                            previous.adView.destroy();
                        }
                    });
                }
            }

            Logger.info("Creating new banner ad");
            holder = new BannerHolder(activity, bannerId, options);
            holders.put(bannerId, holder);
        }

        final BannerHolder holderToUse = holder;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the handler disallows ads, nothing is loaded or attached and shown stays
                // false, so a later show can try again.
                if (!MediationManager.getInstance().ltvProviderHandler.allowsAds()) {
                    return;
                }

                // Moving shown from false to true keeps a repeated show from loading and attaching
                // the same view twice.
                if (holderToUse.shown.compareAndSet(false, true)) {
                    holderToUse.adView.load(bannerId);

                    Logger.debug("Banner - show - container: " + holderToUse.container);
                    holderToUse.container.attach(holderToUse.adView, activity);
                }
            }
        });
    }

    public synchronized static void destroy(final int bannerId) {
        final BannerHolder holder = holders.get(bannerId);
        if (holder == null) {
            return;
        }

        // Only the first destroy for this holder goes further. It sets the view controller's
        // cancelled flag before teardown is scheduled.
        boolean destroyCalled = holder.destroyed.compareAndSet(false, true);
        if (destroyCalled && holder.adView != null) {
            BannerView bannerView = holder.adView;
            if (bannerView.controller != null) {
                bannerView.controller.cancelled = true;
            }
        }

        if (destroyCalled) {
            // tear down only once the pending load has finished
            holder.loadFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    // This listener runs on the pool executor once loadFuture is set by onLoad or
                    // onError. The UI work is then posted to the activity the view was built with.
                    if (holder.adView == null || holder.adView.getContext() == null) {
                        return;
                    }

                    Activity sourceActivity = (Activity) holder.adView.getContext();
                    sourceActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.shown.compareAndSet(true, false)) {
                                Logger.debug("Banner - destroy - hide container: "
                                        + holder.container);
                                holder.container.detach(holder.adView);
                            }

                            Logger.debug("Banner - destroy - banner view: "
                                    + holder.adView);
                            holder.adView.destroy();

                            // The entry is removed last; a holder that a show put in its place
                            // meanwhile stays.
                            holders.remove(bannerId, holder);
                        }
                    });

                }
            }, ExecutorPool.getExecutor());
        }
    }

    static final class BannerHolder {
        final BannerAdView adView;
        final BannerOptions options;
        final int bannerId;
        final AtomicReference<Boolean> shown = new AtomicReference<Boolean>(false);
        final BannerPlacement container;
        /**
         * Completed with null by the view listener on load or on error; destroy waits for it
         * before tearing down.
         */
        SettableFuture<Void> loadFuture = SettableFuture.create();
        AtomicBoolean destroyed = new AtomicBoolean(false);

        private BannerHolder(Activity activity, int bannerId, BannerOptions bannerOptions) {
            this.bannerId = bannerId;
            // A null options argument falls back to a default BannerOptions, and its
            // internalOptions layout picks the placement.
            this.options = bannerOptions == null ? new BannerOptions(): bannerOptions;
            adView = new BannerAdView(activity, bannerId);
            adView.setBannerOptions(options);
            BannerLayout layout = this.options.internalOptions;

            // An explicit container group wins; next comes a popup placement when the framework
            // string matches the literal checked here; otherwise the view is added over the
            // activity content.
            ViewGroup viewGroup = layout.container;
            if (viewGroup != null) {
                container = new ViewGroupPlacement(viewGroup);
            } else if ("unity3d".equals(SdkFrameworkHolder.framework)) {
                container = new PopupPlacement(adView, layout);
            } else {
                container  = new ActivityBannerContainer(adView, layout);
            }

            adView.setBannerListener(new BannerListener() {
                @Override
                public void onLoad(String placementId) {
                    container.create(adView);
                    loadFuture.set(null);
                }

                @Override
                public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                }

                @Override
                public void onClick(String placementId) {
                }

                @Override
                public void onRequestStart(@NonNull String placementId) {
                }

                @Override
                public void onError(String placementId, BannerError error) {
                    // The future is set before destroy so that destroy's listener can fire and
                    // tear this holder down.
                    loadFuture.set(null);
                    // A late error of a holder that a new show replaced leaves the new one alone.
                    if (holders.get(bannerId) == BannerHolder.this) {
                        destroy(bannerId);
                    }
                }
            });
        }

    }
}
