/*
 * Adapts the AppLovin SDK to the FairBid mediation contract for interstitial, rewarded and banner
 * ads. onInit checks the SDK key and trims the configured ad types. onStart builds the static
 * AppLovinSdk instance, so it must run before performNetworkFetch, because every ad type loads
 * through that instance. Each fetch creates a cached-ad object paired with a listener. The
 * listener completes the fetch future on load or failure, and later feeds the cached ad's
 * AdDisplay with display, click, close and reward events. Banners are built and loaded on the UI
 * thread and wrapped in a centering container whose width is capped at the screen width.
 */
package com.fyber.fairbid.sdk.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.DisplayUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.NetworkSets;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.inneractive.sdk.util.ContextHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

public final class AppLovinNetworkAdapter extends NetworkAdapter {
    private static final String SDK_KEY = "sdk_key";
    /**
     * Read by reflection, with "0" as the fallback when the field can't be read;
     * getMarketingVersion returns exactly this value.
     */
    private static String sdkVersion = Utils.getStaticFieldValue("com.applovin.sdk.AppLovinSdk", "VERSION", "0");
    /**
     * Static and shared across adapter instances; it stays null until onStart runs, and every
     * fetch path and cached-ad constructor uses it.
     */
    private static AppLovinSdk appLovinSdk = null;
    /**
     * Starts with all three types, and onInit removes each type that has no networks;
     * getAllAdTypeCapabilities keeps returning the full set regardless.
     */
    private final EnumSet<AdType> configuredAdTypes = EnumSet.of(INTERSTITIAL, REWARDED, BANNER);
    /**
     * Created lazily on the first setGdprConsent call and then reused, so the version string is
     * parsed only once per adapter.
     */
    private AtomicBoolean gdprSupported;

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("SDK key: " + getConfiguration().getValue(SDK_KEY));
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "AppLovin applovinSdk v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));
        // gdprSupported stays false unless the version fully matches Utils.VERSION_PATTERN and its
        // first group parses to 8 or more; for example, a first group of "7" leaves it false, and
        // so does a version that fails to match.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            Matcher matcher = Utils.VERSION_PATTERN.matcher(getMarketingVersion());
            if (matcher.matches()) {
                gdprSupported.set(Integer.parseInt(matcher.group(1)) >= 8);
            }
        }
        if (gdprSupported.get()) {
            Context context = getContextReference().getApp();
            if (context != null) {
                // Only 1 and 0 lead to a consent call; any other value falls through, and
                // AppLovin's consent setting is left as it was.
                switch (gdprConsent) {
                    case 1:
                        AppLovinPrivacySettings.setHasUserConsent(true, context);
                        break;
                    case 0:
                        AppLovinPrivacySettings.setHasUserConsent(false, context);
                        break;
                }
            } else {
                Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = " + gdprConsent);
            }
        } else {
            Logger.warn(String.format(Locale.ENGLISH, "This version of AppLovin applovinSdk - v%s - is not supporting GDPR yet.\nPlease update to 8.+", getMarketingVersion()));
        }
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Only the SDK key is checked here; placements are validated separately in onInit.
        return !isConfigEmpty(SDK_KEY);
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.applovin.adview.AppLovinInterstitialActivity");
    }

    @Override
    public EnumSet<AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(INTERSTITIAL, REWARDED, BANNER);
    }

    @Override
    public EnumSet<AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_applovin;
    }

    @Override
    public String getMarketingVersion() {
        return sdkVersion;
    }

    @Override
    public Network getNetwork() {
        return Network.APPLOVIN;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    @Override
    public boolean isOnBoard() {
        // Availability is a plain class-name lookup, so no AppLovin type is used to answer it.
        return Utils.classExists("com.applovin.sdk.AppLovinSdk");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns at once with an uncompleted future for supported types; the listener for that type
     * completes it when AppLovin reports a load or a failure, so callers must not assume it is
     * done on return.
     */
    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        AdType adType = fetchOptions.getAdType();
        final String placementId = fetchOptions.getCustomPlacementId();
        // An empty or null custom placement ends the fetch right away with a configuration error,
        // before any SDK call.
        if (TextUtils.isEmpty(placementId)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }
        switch (adType) {
            case REWARDED:
                RewardedCachedAd rewardedAd = new RewardedCachedAd();
                rewardedAd.future = future;
                // The rewarded listener serves as the load listener for preload here, and later as
                // every listener passed to show.
                rewardedAd.rewardedAd = AppLovinIncentivizedInterstitial.create(placementId, appLovinSdk);
                rewardedAd.rewardedAd.preload(rewardedAd.listener);
                break;
            case INTERSTITIAL:
                InterstitialCachedAd interstitialAd = new InterstitialCachedAd();
                interstitialAd.future = future;
                // Interstitials load through the shared ad service; adReceived stores the loaded
                // AppLovinAd on the cached ad, and its dialog renders that ad later.
                appLovinSdk.getAdService().loadNextAdForZoneId(placementId, interstitialAd.listener);
                break;
            case BANNER:
                // The constructor queues view creation on the UI thread; BannerLoadTask is queued
                // after it, then attaches listeners and starts the load once adView exists.
                BannerCachedAd bannerAd = new BannerCachedAd(placementId);
                bannerAd.future = future;
                // Display is set here so that BannerAdListener, created later in BannerLoadTask,
                // can push the loaded banner into it.
                bannerAd.display = AdDisplay.newBuilder().build();
                uiThreadExecutorService.execute(new BannerLoadTask(bannerAd, future));
                break;
            default:
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
                break;
        }
        return future;
    }

    @Override
    protected void onStart() {
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        // AppLovin's verbose logging follows the FairBid logger switch.
        appLovinSdkSettings.setVerboseLogging(Logger.isEnabled());
        // Assigning the static field means the SDK instance from the most recent onStart serves
        // every later fetch.
        appLovinSdk = AppLovinSdk.getInstance(getConfiguration().getValue(SDK_KEY),
                appLovinSdkSettings,
                getContextReference().getApp());
        appLovinSdk.setPluginVersion("HeyZapBanner-1.0");
        appLovinSdk.setMediationProvider("heyzap");
        appLovinSdk.initializeSdk();
    }

    @Override
    public void onInit() throws ConfigurationError {
        // A missing key stops initialisation before any placement checks run.
        if (TextUtils.isEmpty(getConfiguration().getValue(SDK_KEY))) {
            throw new ConfigurationError("Applovin applovinSdk key is missing. Applovin applovinSdk will not start.");
        }

        NetworkSets networkSets = getConfiguration().networkSets;
        // Fails when the network sets report nothing for the three supported types; otherwise each
        // type without networks is removed below, so getConfiguredAdTypeCapabilities lists only
        // the usable types.
        if (!networkSets.hasNetworks(AdType.REWARDED, AdType.INTERSTITIAL, AdType.BANNER)) {
            throw new ConfigurationError("No placements for Applovin");
        }
        if (!networkSets.networksFor(AdType.INTERSTITIAL)) {
            configuredAdTypes.remove(INTERSTITIAL);
        }
        if (!networkSets.networksFor(AdType.REWARDED)) {
            configuredAdTypes.remove(REWARDED);
        }
        if (!networkSets.networksFor(AdType.BANNER)) {
            configuredAdTypes.remove(BANNER);
        }
    }

    // Maps AppLovin error codes to FairBid request failures
    static RequestFailure toRequestFailure(int errorCode) {
        // Several codes share a result: -300 and 204 give NO_FILL, while -400, -102 and -500 give
        // REMOTE_ERROR; any unlisted code, such as -1, gives UNKNOWN. Only the banner listener
        // uses this mapping; the rewarded and interstitial listeners report NO_FILL for every
        // failure.
        switch (errorCode) {
            case -300:
                return RequestFailure.NO_FILL;
            case -103:
                return RequestFailure.NETWORK_ERROR;
            case -400:
            case -102:
                return RequestFailure.REMOTE_ERROR;
            case -500:
                return RequestFailure.REMOTE_ERROR;
            case -6:
                return RequestFailure.CONFIGURATION_ERROR;
            case 204:
                return RequestFailure.NO_FILL;
            default:
                return RequestFailure.UNKNOWN;
        }
    }

    /**
     * Holds one fetch's AppLovin incentivized interstitial; its listener completes the fetch
     * future and drives this object's AdDisplay.
     */
    private final class RewardedCachedAd implements CachedAd {
        protected AdDisplay display = AdDisplay.newBuilder().build();
        RewardedAdListener listener;
        SettableFuture<DisplayableFetchResult> future;
        AppLovinIncentivizedInterstitial rewardedAd;

        RewardedCachedAd() {
            listener = new RewardedAdListener(this);
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            // The ready check depends on the preload having finished; if it hasn't, NOT_READY is
            // sent on the same display that is returned, so callers see it through the event
            // stream.
            if (rewardedAd.isAdReadyToDisplay()) {
                // The show call uses the application context, and the same listener object is
                // passed for every listener argument.
                rewardedAd.show(getContextReference().getApp(), listener, listener, listener, listener);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Ad is not ready");
            }
            return display;
        }
    }

    /**
     * One listener per rewarded cached ad handles both the preload result and the show callbacks,
     * and tracks two flags across a single show.
     */
    private final class RewardedAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener,
            AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
        RewardedCachedAd owner;
        /**
         * Set by userRewardVerified and cleared in adHidden; together with videoCompleted, it
         * decides the reward reported when the ad is hidden.
         */
        boolean rewardGranted = false;
        boolean videoCompleted = false;

        RewardedAdListener(RewardedCachedAd rewardedCachedAd) {
            this.owner = rewardedCachedAd;
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            owner.display.clickEventStream.sendEvent(true);
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            String zoneId = appLovinAd.getZoneId();
            if (!TextUtils.isEmpty(zoneId)) {
                Logger.debug("Showing Applovin rewarded video with custom placement ID: " + zoneId);
            }
            owner.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // Both the verified reward and the end of playback must arrive before the hide; for
            // example, a verified reward whose playback never ended reports false. The flags then
            // reset, so a later show through this listener starts clean.
            if(rewardGranted && videoCompleted) {
                owner.display.rewardListener.set(true);
            } else {
                owner.display.rewardListener.set(false);
            }
            rewardGranted = false;
            videoCompleted = false;
            // Close is reported only after the reward outcome has been set.
            owner.display.closeListener.set(true);
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            // Completes the fetch with the cached ad itself, which the mediation layer later calls
            // show on.
            owner.future.set(new DisplayableFetchResult(owner));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // The error code is not read here; every rewarded load failure is reported as NO_FILL.
            owner.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No ads available from Applovin")));
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            // Ignored
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> response) {
            // Ignored
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> response) {
            // A rejection reports no reward at once; because rewardGranted is not set on this
            // path, adHidden also reports false afterwards.
            owner.display.rewardListener.set(false);
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> response) {
            // Will be called when a reward is granted for the user.
            rewardGranted = true;
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
            // ignored
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            // ignored
        }

        /**
         * Marks the video as completed whenever playback ends, whatever percentViewed or
         * fullyWatched say.
         */
        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            // Will be called when the video playback ended
            // percentViewed is the percentage of the video that was viewed
            // fullyWatched represents whether or not the video was fully watched
            videoCompleted = true;
        }
    }

    /**
     * Links one AppLovinAdView to a banner cached ad. A load both completes the fetch future and
     * sends the wrapped banner as a display event, because the banner has no separate show step.
     */
    final class BannerAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {
        private final AppLovinAdView adView;
        private AppLovinBanner banner;
        AdDisplay display;
        private BannerCachedAd request;

        BannerAdListener(BannerCachedAd request, AppLovinAdView adView, AdDisplay display) {
            this.request = request;
            this.adView = adView;
            this.display = display;
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            display.clickEventStream.sendEvent(true);
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            // no-op
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // no-op
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            request.future.set(new DisplayableFetchResult(request));

            // The wrapper is created only once per listener, so repeated loads on the same view
            // reuse one container.
            if (banner == null) {
                banner = new AppLovinBanner(adView);
            }
            DisplayResult displayResult = new DisplayResult(banner);
            display.displayEventStream.sendEvent(displayResult);
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // The code is mapped through toRequestFailure for both the fetch failure and the
            // REQUEST_ERROR display event; for example, -300 yields NO_FILL in both.
            request.future.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(errorCode), "Banner failed to load")));

            DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, toRequestFailure(errorCode).toString(), toRequestFailure(errorCode)));
            display.displayEventStream.sendEvent(displayResult);
        }
    }

    /**
     * Wraps the ad view in a CenteredFrameLayout; the container, not the bare ad view, is what
     * getRealBannerView hands out for placement.
     */
    public final class AppLovinBanner implements BannerWrapper {
        public AppLovinAdView adView;
        private CenteredFrameLayout container;

        private AppLovinBanner(AppLovinAdView appLovinAdView) {
            adView = appLovinAdView;
            container = new CenteredFrameLayout(appLovinAdView.getContext());
            container.addView(appLovinAdView);
        }

        @Override
        public boolean destroyBanner(boolean force) {
            // Destroys the view at most once and clears it, so the size getters fall back
            // afterwards; the return value is simply the caller's force flag.
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            return force;
        }

        @Override
        public int getAdHeight() {
            // The ad size height is in dp and is converted to pixels; once the view is destroyed
            // this becomes dpToPx of 0.
            return DisplayUtils.dpToPx(getContextReference().getApp(), adView != null ? adView.getSize().getHeight() : 0);
        }

        @Override
        public int getAdWidth() {
            int adWidth = 0;
            if (adView != null) {
                adWidth = adView.getSize().getWidth();
            }
            // Three-step fallback: first the ad size converted from dp, then the container's
            // measured pixel width, then adWidth itself, which at that point is 0 or below; for
            // example, a destroyed view that was never laid out gives 0.
            if (adWidth > 0) {
                return DisplayUtils.dpToPx(getContextReference().getApp(), adWidth);
            }
            int containerWidth = container.getMeasuredWidth();
            if (containerWidth > 0) {
                return containerWidth;
            }

            //if all else fails, return the width obtained from the adview
            return adWidth;
        }

        @Override
        public View getRealBannerView() {
            return container;
        }

        @Override
        public boolean isUsingFullWidth() {
            return false;
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {

        }
    }

    /**
     * Holds one banner request. adView is filled in asynchronously on the UI thread, while display
     * and future are assigned by performNetworkFetch right after construction.
     */
    final class BannerCachedAd implements CachedAd {
        final AppLovinNetworkAdapter adapter;
        AppLovinAdView adView;
        AdDisplay display;
        BannerAdListener listener;
        SettableFuture<DisplayableFetchResult> future;

        private BannerCachedAd(final String placementId) {
            // Kept so that BannerLoadTask, which lives outside this class, can create the inner
            // BannerAdListener through adapter.new.
            this.adapter = AppLovinNetworkAdapter.this;
            uiThreadExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    // A live activity is required; without one, adView stays null and
                    // BannerLoadTask later fails the fetch with "No Activity".
                    Activity activity = getContextReference().activity;
                    if (activity != null) {
                        // An empty placement uses the constructor without a zone; otherwise the
                        // view is tied to the given placement as its zone.
                        if (TextUtils.isEmpty(placementId)) {
                            adView = new AppLovinAdView(appLovinSdk, AppLovinAdSize.BANNER, activity);
                        } else {
                            Logger.debug("Requesting Applovin banner with placement ID: " + placementId);
                            adView = new AppLovinAdView(appLovinSdk, AppLovinAdSize.BANNER, placementId, activity);
                        }
                        // Auto-destroy is turned off so that the view's lifetime is controlled by
                        // AppLovinBanner.destroyBanner.
                        adView.setAutoDestroy(false);
                    } else {
                        Logger.debug("No activity for requesting an AppLovin Ad");
                    }
                }
            });
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            // Nothing is rendered here: the banner was already delivered through the display's
            // event stream when it loaded.
            return this.display;
        }
    }

    /**
     * Centers its children and limits their measured width to the screen width.
     */
    private static final class CenteredFrameLayout extends FrameLayout {
        /**
         * Static, so all instances share it; its value is overwritten with the display size on
         * every measure pass.
         */
        private static Point displaySize = new Point();

        public CenteredFrameLayout(Context context) {
            super(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }

        @Override
        protected FrameLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
            FrameLayout.LayoutParams nLayoutParams = (LayoutParams) super.generateLayoutParams(layoutParams);
            // Any child whose layout params pass through this conversion is given centered
            // gravity.
            nLayoutParams.gravity = Gravity.CENTER;
            return nLayoutParams;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The incoming modes are discarded and both specs become AT_MOST. Width is capped at
            // the smaller of the parent's size and the display width; for example, a 1440px parent
            // on a 1080px-wide display measures children against at most 1080. Height keeps the
            // parent's size as its upper bound.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            ((WindowManager) ContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(displaySize.x, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
        }
    }

    /**
     * One instance serves both the zone load in performNetworkFetch and the dialog's click and
     * display callbacks for a single interstitial cached ad.
     */
    private final class InterstitialAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {
        InterstitialCachedAd owner;

        InterstitialAdListener(InterstitialCachedAd cachedAd) {
            this.owner = cachedAd;
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            owner.display.clickEventStream.sendEvent(true);
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            String zoneId = appLovinAd.getZoneId();
            if (!TextUtils.isEmpty(zoneId)) {
                Logger.debug("Showing Applovin interstitial with custom placement ID: " + zoneId);
            }
            owner.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // Closing reports only the close, since no reward is tracked for interstitials.
            owner.display.closeListener.set(true);
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            // The ad must be stored before the future completes, because show renders exactly this
            // stored ad.
            owner.ad = appLovinAd;
            owner.future.set(new DisplayableFetchResult(owner));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // The error code is not read here; every interstitial load failure is reported as
            // NO_FILL.
            owner.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No ads available from Applovin")));
        }
    }

    /**
     * Pairs a loaded AppLovinAd with a dialog created for each fetch; show can render only after
     * adReceived has stored the ad.
     */
    private final class InterstitialCachedAd implements CachedAd {
        protected AdDisplay display = AdDisplay.newBuilder().build();
        InterstitialAdListener listener;
        SettableFuture<DisplayableFetchResult> future;
        AppLovinAd ad;

        InterstitialCachedAd() {
            this.listener = new InterstitialAdListener(this);
            // Builds the dialog from the shared SDK and the app context, so onStart must already
            // have set appLovinSdk.
            dialog = AppLovinInterstitialAd.create(appLovinSdk, getContextReference().getApp());
            dialog.setAdClickListener(listener);
            dialog.setAdDisplayListener(listener);
        }

        private AppLovinInterstitialAdDialog dialog;

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            // A null ad means no load has succeeded yet; in that case NOT_READY is sent to the
            // returned display.
            if (ad != null) {
                dialog.showAndRender(ad);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Ad is not ready");
            }
            return display;
        }
    }
}
