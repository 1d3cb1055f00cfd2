/*
 * Connects the mediation layer to the Google Mobile Ads SDK for interstitial, rewarded and banner
 * ads. onInit checks the app ID and records which ad types have ad units. onStart initialises the
 * SDK and takes the shared rewarded-video instance. performNetworkFetch then builds one request
 * per fetch on the UI thread executor and attaches a listener that owns a SettableFuture; that
 * future is forwarded to the returned one and completed with a cached ad on load, or with a
 * FetchFailure mapped from the SDK error code. A shared rewardedReady flag lets only one rewarded
 * fetch run at a time, and the stored gdprConsent value shapes every request.
 */
package com.fyber.fairbid.sdk.adapters;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.SupportedCreativeSizes;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.NetworkSets;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.user.UserInfo;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class AdMobNetworkAdapter extends NetworkAdapter {
    /**
     * Static, so it is shared by every adapter instance; each entry is added as a test device to
     * every request builder in all three fetch branches, and an empty list adds none.
     */
    private static List<String> testDeviceIds = new ArrayList<>();
    /**
     * The single rewarded-video instance from onStart, reused by every rewarded fetch; it stays
     * null until onStart runs.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Filled by onInit from the network sets and returned as is by
     * getConfiguredAdTypeCapabilities, so it reports no types before init or after a failed init.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Gate for rewarded fetches: false at first, true after onStart, false while a fetch holds it,
     * true again on close or load failure. Example: two REWARDED fetches after onStart, with no
     * close in between; the first compareAndSet(true, false) wins and the second sees false and
     * gets the INTERNAL failure.
     */
    private final AtomicReference<Boolean> rewardedReady = new AtomicReference<>(false);
    /**
     * Set by setGdprConsent and -1 until then; any value other than 1, including -1 and 0, makes
     * every request builder add the extras bundle.
     */
    private int gdprConsent = -1;

    /**
     * Lets the mediation layer host, measure and destroy an AdView through BannerWrapper; the
     * context is used only to turn the AdSize into pixels.
     */
    private static final class AdViewBannerWrapper implements BannerWrapper {
        private final Context context;
        private AdView adView;

        AdViewBannerWrapper(Context context, AdView adView) {
            this.context = context;
            this.adView = adView;
        }

        /**
         * No-op: size changes of this banner are never reported to the listener.
         */
        @Override
        public final void setSizeChangeListener(OnSizeChangeListener listener) {
        }

        @Override
        public final View getRealBannerView() {
            return adView;
        }

        /**
         * Returns true only on the first call while a view is held, because adView is cleared;
         * later calls return false. Without force, the reference is dropped but AdView.destroy is
         * not called.
         */
        @Override
        public final boolean destroyBanner(boolean force) {
            if (adView != null) {
                if (force) {
                    adView.destroy();
                }
                adView = null;
                return true;
            }
            return false;
        }

        @Override
        public final boolean isUsingFullWidth() {
            return false;
        }

        /**
         * Width in pixels of the AdSize chosen during the banner fetch, or 0 once the wrapper has
         * been destroyed.
         */
        @Override
        public final int getAdWidth() {
            return adView != null ? adView.getAdSize().getWidthInPixels(context) : 0;
        }

        @Override
        public final int getAdHeight() {
            return adView != null ? adView.getAdSize().getHeightInPixels(context) : 0;
        }
    }

    /**
     * Every type the adapter can serve, whatever the configuration; configuredAdTypes holds the
     * subset with ad units.
     */
    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER, Constants.AdType.REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        // The app_id is read from configuration on each call, not cached, and returned as a single
        // display line.
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.google.android.gms.ads.AdActivity");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_admob;
    }

    @Override
    public String getMarketingVersion() {
        // Falls back to "0" when Play Services is not on the classpath
        String rc = "0";
        try {
            rc = Integer.toString(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        } catch (NoClassDefFoundError e) {
        }

        return rc;
    }

    @Override
    public Network getNetwork() {
        return Network.ADMOB;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    /**
     * The presence of the interstitial class serves as the test that the SDK is linked into the
     * app.
     */
    @Override
    public boolean isOnBoard() {
        return Utils.classExists("com.google.android.gms.ads.InterstitialAd");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Both checks throw ConfigurationError before configuredAdTypes is touched, so a failed init
     * leaves it empty; each type that passes hasNetworks on its own is then added.
     */
    @Override
    public void onInit() throws ConfigurationError {
        if (TextUtils.isEmpty(getConfiguration().getValue("app_id"))) {
            throw new ConfigurationError("AdMob app ID not found");
        }

        final NetworkSets networkSets = getConfiguration().networkSets;
        if (!networkSets
                .hasNetworks(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER)) {
            throw new ConfigurationError("No Ad Units found for AdMob");
        }

        if (networkSets.hasNetworks(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (networkSets.hasNetworks(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
        if (networkSets.hasNetworks(Constants.AdType.BANNER)) {
            configuredAdTypes.add(Constants.AdType.BANNER);
        }
    }

    /**
     * Must run before any rewarded fetch: it creates rewardedVideoAd and opens the rewardedReady
     * gate, and until then REWARDED fetches fail with the INTERNAL message.
     */
    @Override
    protected void onStart() {
        MobileAds.initialize(getContextReference().getApp(), getConfiguration().getValue("app_id"));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContextReference().getApp());
        rewardedReady.set(true);
    }

    /**
     * The future is returned at once. Failures found synchronously (null context, empty ad unit,
     * closed rewarded gate, unsupported type) are set before return; real loads complete it later
     * through the listener future forwarded on executorService.
     */
    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        final Constants.AdType adType = fetchOptions.getAdType();
        final Context context = getContextReference().getApp();
        // No application context means no SDK object can be built, so the fetch fails as
        // CONFIGURATION_ERROR.
        if (context == null) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
            return future;
        }

        // All three ad types need the ad unit from the custom placement id, so an empty or null
        // value fails the fetch before any SDK call.
        final String placement_id = fetchOptions.getCustomPlacementId();
        if (TextUtils.isEmpty(placement_id)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")));
            return future;
        }

        switch (adType) {
            case INTERSTITIAL:
                // SDK objects are created and loaded inside a runnable on the UI thread executor,
                // so the switch returns without waiting for the load.
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        final InterstitialAd ad = new InterstitialAd(context);
                        ad.setAdUnitId(placement_id);
                        final InterstitialListener listener = new InterstitialListener(ad);
                        // The listener is set before loadAd so that the load callbacks reach it
                        // and complete its future.
                        ad.setAdListener(listener);

                        // All three branches build the same request: test devices, a fixed request
                        // agent string, the user location when known, and consent extras; a change
                        // in one branch should be mirrored in the others to keep the ad types
                        // alike.
                        final AdRequest.Builder builder = new AdRequest.Builder();

                        for (String testDeviceId : testDeviceIds) {
                            builder.addTestDevice(testDeviceId);
                        }

                        builder.setRequestAgent("Heyzap");

                        if (UserInfo.getLocation() != null) {
                            builder.setLocation(UserInfo.getLocation());
                        }

                        // Without explicit consent, request non-personalized ads
                        if (gdprConsent != 1) {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        ad.loadAd(builder.build());

                        // The listener completes its future from onAdLoaded or onAdFailedToLoad;
                        // forwarding passes that result to the future returned by this method.
                        FutureUtils.forward(listener.fetchResultFuture, future, executorService);
                    }
                });
                break;
            case REWARDED:
                // The gate is claimed on the calling thread, before any UI work, so a second
                // concurrent caller is refused at once; onRewardedVideoAdClosed or
                // onRewardedVideoAdFailedToLoad releases it.
                if (rewardedReady.compareAndSet(true, false)) {
                    // Built outside the runnable so its future can be forwarded right away, while
                    // setting the listener and loading still wait for the UI thread.
                    final RewardedVideoListener rewardedVideoListener = new RewardedVideoListener(rewardedVideoAd);
                    uiThreadExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The shared instance keeps one listener, so this replaces the one
                            // from any earlier rewarded fetch and later callbacks reach only this
                            // fetch's future.
                            rewardedVideoAd.setRewardedVideoAdListener(rewardedVideoListener);
                            // A new load is requested only when the shared instance holds no
                            // loaded ad.
                            if (!rewardedVideoAd.isLoaded()) {
                                final AdRequest.Builder builder = new AdRequest.Builder();
                                for (String testDeviceId : testDeviceIds) {
                                    builder.addTestDevice(testDeviceId);
                                }

                                builder.setRequestAgent("Heyzap");
                                if (UserInfo.getLocation() != null) {
                                    builder.setLocation(UserInfo.getLocation());
                                }

                                if (gdprConsent != 1) {
                                    Bundle extras = new Bundle();
                                    extras.putString("npa", "1");
                                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                                }
                                rewardedVideoAd.loadAd(placement_id, builder.build());
                            }
                        }
                    });
                    FutureUtils.forward(rewardedVideoListener.fetchResultFuture, future, executorService);
                } else {
                    // Reached while an earlier rewarded fetch still holds the gate, or before
                    // onStart has opened it.
                    future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Cannot fetch again until after ad closed.")));
                }
                break;
            case BANNER:
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        final AdView adView = new AdView(context);
                        final BannerWrapper wrapper = new AdViewBannerWrapper(getContextReference().getApp(), adView);
                        // The cast always succeeds because wrapper was built as an
                        // AdViewBannerWrapper on the line above.
                        final BannerListener bannerListener = new BannerListener((AdViewBannerWrapper) wrapper);

                        // No banner layout falls back to BANNER_HEIGHT_50; otherwise the layout
                        // picks the size for this network.
                        CreativeSize creativeSize;
                        if (fetchOptions == null || fetchOptions.getBannerLayout() == null) {
                            creativeSize = CreativeSize.BANNER_HEIGHT_50;
                        } else {
                            creativeSize = fetchOptions.getBannerLayout().sizeFor(getNetwork());
                        }

                        // CreativeSize is mapped to AdSize, and any size not listed falls back to
                        // AdSize.BANNER. Example: a layout giving BANNER_HEIGHT_90 yields
                        // LEADERBOARD, BANNER_320_50 yields BANNER, and SMART_BANNER yields
                        // SMART_BANNER.
                        AdSize adSize;
                        if (creativeSize.equals(SupportedCreativeSizes.ADMOB_CS_BANNER) || creativeSize.equals(CreativeSize.BANNER_320_50)) {
                            adSize = AdSize.BANNER;
                        } else if (creativeSize.equals(CreativeSize.BANNER_HEIGHT_50)) {
                            adSize = AdSize.BANNER;
                        } else if (creativeSize.equals(SupportedCreativeSizes.ADMOB_CS_FULL_BANNER)) {
                            adSize = AdSize.FULL_BANNER;
                        } else if (creativeSize.equals(SupportedCreativeSizes.ADMOB_CS_LARGE_BANNER)) {
                            adSize = AdSize.LARGE_BANNER;
                        } else if (creativeSize.equals(SupportedCreativeSizes.ADMOB_CS_MEDIUM_RECTANGLE)) {
                            adSize = AdSize.MEDIUM_RECTANGLE;
                        } else if (creativeSize.equals(SupportedCreativeSizes.ADMOB_CS_LEADERBOARD) || creativeSize.equals(CreativeSize.BANNER_HEIGHT_90)) {
                            adSize = AdSize.LEADERBOARD;
                        } else if (creativeSize.equals(SupportedCreativeSizes.ADMOB_CS_WIDE_SKYSCRAPER)) {
                            adSize = AdSize.WIDE_SKYSCRAPER;
                        } else if (creativeSize.equals(CreativeSize.SMART_BANNER)) {
                            adSize = AdSize.SMART_BANNER;
                        } else {
                            adSize = AdSize.BANNER;
                        }

                        adView.setAdSize(adSize);
                        adView.setBackgroundColor(Color.TRANSPARENT);
                        adView.setAdUnitId(placement_id);
                        adView.setAdListener(bannerListener);
                        // setLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), so older
                        // devices skip it and keep the view's default direction.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            adView.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
                        }

                        final AdRequest.Builder builder = new AdRequest.Builder();

                        for (String testDeviceId : testDeviceIds) {
                            builder.addTestDevice(testDeviceId);
                        }

                        builder.setRequestAgent("Heyzap");

                        if (UserInfo.getLocation() != null) {
                            builder.setLocation(UserInfo.getLocation());
                        }

                        if (gdprConsent != 1) {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }

                        adView.loadAd(builder.build());
                        // BannerListener completes this future on load or on failure, and it also
                        // sends the matching display event.
                        FutureUtils.forward(bannerListener.fetchResultFuture, future, executorService);
                    }
                });
                break;
            default:
                // Any ad type other than the three handled above fails at once without touching
                // the SDK.
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "unsupported ad unit")));
        }

        return future;
    }

    /**
     * Bridges one InterstitialAd to the fetch and display flow; on load its AdDisplay passes into
     * InterstitialCachedAd, so the events from a later show reach the same AdDisplay the caller
     * holds.
     */
    private final class InterstitialListener extends AdListener {
        final AdDisplay adDisplay;
        final SettableFuture<DisplayableFetchResult> fetchResultFuture;
        final InterstitialAd interstitialAd;

        InterstitialListener(InterstitialAd interstitialAd) {
            this.adDisplay = AdDisplay.newBuilder().build();
            this.fetchResultFuture = SettableFuture.create();
            this.interstitialAd = interstitialAd;
        }

        @Override
        public final void onAdClosed() {
            this.adDisplay.closeListener.set(true);
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            String errorMessage;
            RequestFailure requestFailure;

            // The same mapping is used in all three listeners. Example: ERROR_CODE_NO_FILL becomes
            // NO_FILL with the message "NO_FILL", and any code outside the four listed becomes
            // UNKNOWN.
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorMessage = "INTERNAL_ERROR";
                    requestFailure = RequestFailure.INTERNAL;
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorMessage = "INVALID_REQUEST";
                    requestFailure = RequestFailure.CONFIGURATION_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorMessage = "NETWORK_ERROR";
                    requestFailure = RequestFailure.NETWORK_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorMessage = "NO_FILL";
                    requestFailure = RequestFailure.NO_FILL;
                    break;
                default:
                    errorMessage = "UNKNOWN";
                    requestFailure = RequestFailure.UNKNOWN;
                    break;
            }
            this.fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(requestFailure, errorMessage)));
        }

        /**
         * Leaving the application is reported as a click on the AdDisplay's click stream.
         */
        @Override
        public final void onAdLeftApplication() {
            this.adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public final void onAdLoaded() {
            // The same InterstitialAd and AdDisplay go into the cached ad, so show acts on the ad
            // that loaded.
            this.fetchResultFuture.set(new DisplayableFetchResult(new InterstitialCachedAd(interstitialAd, adDisplay)));
        }

        @Override
        public final void onAdOpened() {
            this.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
    }

    /**
     * Holds a loaded rewarded ad; show posts to the UI thread and returns the AdDisplay at once,
     * and the outcome arrives later as events on it.
     */
    private final class RewardedCachedAd implements CachedAd {
        private final RewardedVideoAd rewardedVideoAd;
        private final AdDisplay adDisplay;

        private RewardedCachedAd(@NonNull RewardedVideoAd rewardedVideoAd, @NonNull AdDisplay adDisplay) {
            this.rewardedVideoAd = rewardedVideoAd;
            this.adDisplay = adDisplay;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            uiThreadExecutorService.execute(new Runnable() {

                @Override
                public void run() {
                    // The ad is checked again at show time; if it is no longer loaded, NOT_READY
                    // is sent rather than calling show.
                    if (rewardedVideoAd.isLoaded()) {
                        rewardedVideoAd.show();
                    } else {
                        adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                    }
                }
            });
            return adDisplay;
        }
    }

    /**
     * One per rewarded fetch, and it is the shared instance's listener until the next fetch
     * replaces it; its AdDisplay gets the reward, close, click and display events of that ad.
     */
    private final class RewardedVideoListener implements RewardedVideoAdListener {
        private final RewardedVideoAd rewardedVideoAd;
        private final AdDisplay adDisplay = AdDisplay.newBuilder().build();
        final SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();

        private RewardedVideoListener(RewardedVideoAd rewardedVideoAd) {
            this.rewardedVideoAd = rewardedVideoAd;
        }

        @Override
        public final void onRewarded(RewardItem rewardItem) {
            adDisplay.rewardListener.set(true);
        }

        @Override
        public final void onRewardedVideoAdClosed() {
            // A reward already set true by onRewarded is kept; a close without reward resolves it
            // to false, so the reward listener is always completed by the time the ad closes.
            if (!adDisplay.rewardListener.isDone()) {
                adDisplay.rewardListener.set(false);
            }
            adDisplay.closeListener.set(true);
            // Reopens the gate so the next rewarded fetch can proceed; compareAndSet leaves it as
            // is if it is already true.
            rewardedReady.compareAndSet(false, true);
        }

        @Override
        public final void onRewardedVideoAdFailedToLoad(int errorCode) {
            String errorMessage;
            RequestFailure requestFailure;

            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorMessage = "INTERNAL_ERROR";
                    requestFailure = RequestFailure.INTERNAL;
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorMessage = "INVALID_REQUEST";
                    requestFailure = RequestFailure.CONFIGURATION_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorMessage = "NETWORK_ERROR";
                    requestFailure = RequestFailure.NETWORK_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorMessage = "NO_FILL";
                    requestFailure = RequestFailure.NO_FILL;
                    break;
                default:
                    errorMessage = "UNKNOWN";
                    requestFailure = RequestFailure.UNKNOWN;
                    break;
            }
            this.fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(requestFailure, errorMessage)));
            // A failed load releases the gate so a retry is allowed without a close event.
            rewardedReady.set(true);
        }

        @Override
        public final void onRewardedVideoAdLeftApplication() {
            adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public final void onRewardedVideoAdLoaded() {
            // The cached ad wraps the shared instance and this listener's AdDisplay, so the events
            // from show land on the AdDisplay the caller receives.
            fetchResultFuture.set(new DisplayableFetchResult(new RewardedCachedAd(rewardedVideoAd, adDisplay)));
        }

        @Override
        public final void onRewardedVideoAdOpened() {
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        /**
         * Start and completion are not reported; the reward result comes only from onRewarded and
         * onRewardedVideoAdClosed.
         */
        @Override
        public final void onRewardedVideoStarted() {

        }

        @Override
        public final void onRewardedVideoCompleted() {

        }
    }

    /**
     * Used for banners, whose view is already loaded inside the wrapper; show just returns the
     * AdDisplay that received the DisplayResult holding the wrapper at load time.
     */
    private final class StaticCachedAd implements CachedAd {
        private final AdDisplay adDisplay;

        private StaticCachedAd(@NonNull AdDisplay adDisplay) {
            this.adDisplay = adDisplay;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            return adDisplay;
        }
    }

    /**
     * Holds a loaded interstitial. Like RewardedCachedAd, show hands the actual display to the UI
     * thread and returns the AdDisplay at once.
     */
    private final class InterstitialCachedAd implements CachedAd {
        private final InterstitialAd interstitialAd;
        private final AdDisplay adDisplay;

        private InterstitialCachedAd(@NonNull InterstitialAd interstitialAd, @NonNull AdDisplay adDisplay) {
            this.interstitialAd = interstitialAd;
            this.adDisplay = adDisplay;
        }

        @Override
        public final void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            uiThreadExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // If the ad is no longer loaded when the runnable runs, NOT_READY is sent and
                    // show is not called.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                    }
                }
            });
            return adDisplay;
        }
    }

    /**
     * A banner is on screen as soon as it loads, so this listener completes the fetch future and
     * also sends display events on the same AdDisplay.
     */
    private final class BannerListener extends AdListener {
        final SettableFuture<DisplayableFetchResult> fetchResultFuture;
        private final AdViewBannerWrapper bannerWrapper;
        private final AdDisplay adDisplay;

        BannerListener(AdViewBannerWrapper bannerWrapper) {
            this.bannerWrapper = bannerWrapper;
            this.adDisplay = AdDisplay.newBuilder().build();
            this.fetchResultFuture = SettableFuture.create();
        }

        @Override
        public final void onAdLoaded() {
            // The fetch result is set first, then a DisplayResult holding the wrapper is sent so
            // the caller can attach the real view.
            fetchResultFuture.set(new DisplayableFetchResult(new StaticCachedAd(adDisplay)));
            final DisplayResult displayResult = new DisplayResult(bannerWrapper);
            adDisplay.displayEventStream.sendEvent(displayResult);
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            String errorMessage;
            RequestFailure requestFailure;

            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorMessage = "INTERNAL_ERROR";
                    requestFailure = RequestFailure.INTERNAL;
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorMessage = "INVALID_REQUEST";
                    requestFailure = RequestFailure.CONFIGURATION_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorMessage = "NETWORK_ERROR";
                    requestFailure = RequestFailure.NETWORK_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorMessage = "NO_FILL";
                    requestFailure = RequestFailure.NO_FILL;
                    break;
                default:
                    errorMessage = "UNKNOWN";
                    requestFailure = RequestFailure.UNKNOWN;
                    break;
            }
            // The failure is reported twice: once as the fetch result, and once as a REQUEST_ERROR
            // display result with the same message and failure type.
            final FetchFailure fetchFailure = new FetchFailure(requestFailure, errorMessage);
            fetchResultFuture.set(new DisplayableFetchResult(fetchFailure));

            final DisplayResult displayResult = new DisplayResult(
                    new DisplayResult.Error(
                            DisplayResult.ErrorType.REQUEST_ERROR,
                            fetchFailure.message,
                            fetchFailure.errorType
                    )
            );
            adDisplay.displayEventStream.sendEvent(displayResult);
        }

        @Override
        public final void onAdOpened() {
            // For banners, opening the ad is counted as a click.
            adDisplay.clickEventStream.sendEvent(true);
        }
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        // Logs the value with the SDK version from getMarketingVersion.
        Logger.debug(String.format(Locale.ENGLISH, "AdMob SDK v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));
        // The fetch runnables read this field when they run on the UI thread, so a value set
        // before a queued runnable runs still applies to its request.
        this.gdprConsent = gdprConsent;
    }
}
