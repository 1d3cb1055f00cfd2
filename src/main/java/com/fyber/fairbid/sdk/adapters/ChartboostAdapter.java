/*
 * Connects the Chartboost SDK to the mediation framework as a network adapter for interstitial and
 * rewarded ads. onInit reads the app credentials and records which of the two ad types have
 * configured networks. onStart then starts the SDK with the current activity and registers one
 * event listener, whose didInitialize completes the asynchronous start. performNetworkFetch
 * creates a cached ad for the requested type, parks it in pendingAds under a type-and-location key
 * and asks the SDK to cache it; the SDK callbacks rebuild the same key to resolve the fetch
 * future. Showing moves the ad to shownAds, where display, click, dismiss and reward callbacks
 * forward events to its AdDisplay.
 */
package com.fyber.fairbid.sdk.adapters;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.SdkFrameworkHolder;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.NetworkSets;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

/**
 * SDK callbacks identify an ad only by a location string, so the adapter pairs that string with
 * the callback's ad type to find the ad object. Each map holds at most one ad per type and
 * location, so a newer fetch for the same key replaces the older entry.
 */
public class ChartboostAdapter extends NetworkAdapter {
    /**
     * Filled only by onInit and returned as the same mutable instance by
     * getConfiguredAdTypeCapabilities; before onInit it is empty.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Created in onStart and handed to the SDK with setDelegate; its callbacks read and use
     * pendingAds and shownAds.
     */
    private ChartboostEventListener delegate;
    private String appId;
    private String appSignature;
    // ads waiting for their cache result, keyed by ad type and location
    private Map<AdLocationKey, CachedChartboostAd> pendingAds = new HashMap<>();
    // ads that have been shown and receive display, click and close events
    private Map<AdLocationKey, CachedChartboostAd> shownAds = new HashMap<>();
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET
        );
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList(
                "com.chartboost.sdk.CBImpressionActivity"
        );
    }

    @Override
    public String getMarketingVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as available only when both keys are non-empty; one missing value is
        // enough to report them unavailable.
        return !isConfigEmpty("app_id")
                && !isConfigEmpty("app_signature");
    }

    @Override
    public boolean isOnBoard() {
        // The adapter counts as bundled only when both SDK classes can be found, the entry point
        // and the error model used by the failure callbacks.
        return Utils.classExists("com.chartboost.sdk.Chartboost")
                && Utils.classExists("com.chartboost.sdk.Model.CBError");
    }

    @Override
    public void onInit() throws ConfigurationError {
        appId = getConfiguration().getValue("app_id");
        appSignature = getConfiguration().getValue("app_signature");

        // Only a null value aborts here, with a ConfigurationError raised before any placement
        // check.
        if (appId == null || appSignature == null) {
            throw new ConfigurationError("App id or signature not defined.");
        }

        NetworkSets networkSets = getConfiguration().networkSets;
        // Initialization fails when hasNetworks reports nothing for rewarded and interstitial, so
        // an adapter with no usable placements never starts.
        if (!networkSets.hasNetworks(REWARDED, INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Chartboost");
        }

        // Each type is added on its own: a configuration with interstitial networks only yields
        // configuredAdTypes = {INTERSTITIAL}, and rewarded is never reported as configured.
        if (networkSets.networksFor(INTERSTITIAL)) {
            configuredAdTypes.add(INTERSTITIAL);
        }
        if (networkSets.networksFor(REWARDED)) {
            configuredAdTypes.add(REWARDED);
        }
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Returning true means start completion is signalled later through adapterStarted: onStart
        // sets it to false when no activity exists, and didInitialize sets it to true.
        return true;
    }

    @Override
    protected void onStart() {
        Activity activity = getContextReference().activity;
        // The SDK is started from an activity, so without one the start is marked failed at once,
        // no delegate is created and no callbacks will arrive.
        if (activity == null) {
            adapterStarted.set(false);
            return;
        }

        delegate = new ChartboostEventListener();

        Activity currentActivity = getContextReference().activity;
        Chartboost.startWithAppId(currentActivity, appId, appSignature);
        Chartboost.setMediation(
                Chartboost.CBMediation.CBMediationHeyZap,
                "2.6.0");
        // The framework name must match one of three lowercase strings exactly; an empty or
        // unmatched value leaves the SDK framework unset, and the version is passed through
        // unchanged.
        if (!TextUtils.isEmpty(SdkFrameworkHolder.framework)) {
            switch (SdkFrameworkHolder.framework) {
                case "unity3d":
                    Chartboost.setFramework(
                            Chartboost.CBFramework.CBFrameworkUnity,
                            SdkFrameworkHolder.version
                    );
                    break;
                case "cordova":
                    Chartboost.setFramework(
                            Chartboost.CBFramework.CBFrameworkCordova,
                            SdkFrameworkHolder.version
                    );
                    break;
                case "air":
                    Chartboost.setFramework(
                            Chartboost.CBFramework.CBFrameworkAir,
                            SdkFrameworkHolder.version
                    );
                    break;
            }
        }
        // The delegate is registered before onCreate and onStart so that no callbacks are missed
        // once the session begins; didInitialize sets the started flag when the SDK reports
        // readiness.
        Chartboost.setDelegate(delegate);
        Chartboost.onCreate(currentActivity);
        Chartboost.onStart(currentActivity);
        // The SDK logs everything when the framework logger is enabled and nothing otherwise.
        Chartboost.setLoggingLevel(
                Logger.isEnabled() ? CBLogging.Level.ALL : CBLogging.Level.NONE
        );
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-press handling to the rest of the app.
        return false;
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        Constants.AdType adType = fetchOptions.getAdType();
        String location = fetchOptions.getCustomPlacementId();
        SettableFuture<DisplayableFetchResult> settableFuture = SettableFuture.create();

        // A null or empty location fails at once with CONFIGURATION_ERROR, and no ad object is
        // created or put in pendingAds.
        if (TextUtils.isEmpty(location)) {
            settableFuture.set(new DisplayableFetchResult(
                    new FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "No location found."
                    )
            ));
            return settableFuture;
        }

        // BANNER and UNKNOWN resolve the future immediately as failures, while interstitial and
        // rewarded leave it open until an SDK cache or load-failure callback for the same
        // location.
        switch (adType) {
            case BANNER:
                settableFuture.set(new DisplayableFetchResult(
                        new FetchFailure(
                                RequestFailure.CONFIGURATION_ERROR,
                                "Chartboost does not support banners"
                        )
                ));
                break;
            case INTERSTITIAL:
            case REWARDED:
                // The key pairs the type with the location, so a rewarded and an interstitial
                // fetch for the same location string are tracked as separate entries.
                AdLocationKey adLocationKey = new AdLocationKey(adType, location);
                CachedChartboostAd cachedAd = null;

                switch (adType) {
                    case INTERSTITIAL:
                        cachedAd = new InterstitialCachedAd(location, settableFuture);
                        break;
                    case REWARDED:
                        cachedAd = new RewardedCachedAd(location, settableFuture);
                        break;
                    default:
                        Logger.warn("createCachedAdForAdType called with unsupported ad type: " + adType);
                        break;
                }
                // The ad is registered before cacheAd because the cache callbacks look it up in
                // pendingAds; if the SDK reported back during cacheAd, an unregistered ad would be
                // missed and its future would stay unset.
                pendingAds.put(adLocationKey, cachedAd);
                cachedAd.cacheAd();
                break;
            case UNKNOWN:
                settableFuture.set(new DisplayableFetchResult(
                        new FetchFailure(
                                RequestFailure.CONFIGURATION_ERROR,
                                "Unknown ad type? We shouldn't get here"
                        )
                ));
                break;
        }
        return settableFuture;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // The adapter advertises both full-screen types whatever the configuration; the configured
        // subset comes from onInit.
        return EnumSet.of(
                INTERSTITIAL,
                REWARDED
        );
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public Network getNetwork() {
        return Network.CHARTBOOST;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_chartboost;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // The values are shown raw, and string concatenation renders a missing value as the text
        // "null".
        return Arrays.asList(
                "App ID: " + getConfiguration().getValue("app_id"),
                "Signature: " + getConfiguration().getValue("app_signature")
        );
    }

    @Override
    public void setGdprConsent(int consentStatus) {
        // Maps the consent code to the SDK setting: 1 gives YES_BEHAVIORAL, 0 gives NO_BEHAVIORAL,
        // and any other value, such as -1, gives UNKNOWN.
        switch (consentStatus) {
            case 1:
                Chartboost.setPIDataUseConsent(
                        getContextReference().getApp(),
                        Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
                break;
            case 0:
                Chartboost.setPIDataUseConsent(
                        getContextReference().getApp(),
                        Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
                break;
            default:
                Chartboost.setPIDataUseConsent(
                        getContextReference().getApp(),
                        Chartboost.CBPIDataUseConsent.UNKNOWN);
                break;
        }
    }

    /**
     * Shared base of the two ad kinds: location and the fetch future are fixed at creation, and
     * adDisplay stays null until show is called.
     */
    private abstract class CachedChartboostAd implements CachedAd {
        /**
         * Stays null until show; the load-failure callbacks check for null before using it on a
         * pending ad.
         */
        protected AdDisplay adDisplay;

        protected String location;
        protected SettableFuture<DisplayableFetchResult> fetchResultFuture;

        CachedChartboostAd(String location, SettableFuture<DisplayableFetchResult> settableFuture) {
            this.location = location;
            this.fetchResultFuture = settableFuture;
        }

        /**
         * The listener is discarded, so this adapter never reports expiry of a cached ad.
         */
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // Each show builds a fresh AdDisplay before showAd runs, so the NOT_READY event and
            // later SDK callbacks target this instance; a second show replaces the first one.
            adDisplay = AdDisplay.newBuilder().build();

            showAd();

            return adDisplay;
        }

        abstract void cacheAd();

        abstract void showAd();
    }

    private final class RewardedCachedAd extends CachedChartboostAd {
        RewardedCachedAd(String location, SettableFuture<DisplayableFetchResult> settableFuture) {
            super(location, settableFuture);
        }

        @Override
        public final void cacheAd() {
            Chartboost.cacheRewardedVideo(location);
        }

        @Override
        public final void showAd() {

            // Readiness is checked with the SDK first; a not-ready ad stays in pendingAds and its
            // AdDisplay receives NOT_READY instead.
            if (Chartboost.hasRewardedVideo(location)) {
                final AdLocationKey adLocationKey = new AdLocationKey(REWARDED, location);
                // Moving this ad from pendingAds to shownAds means later cache callbacks for this
                // key no longer reach it, while display, click, dismiss and reward callbacks do,
                // and so does a load failure until it has displayed.
                pendingAds.remove(adLocationKey, this);
                Chartboost.showRewardedVideo(location);
                shownAds.put(adLocationKey, this);
            } else {
                Logger.warn("Chartboost Rewarded Ad is not ready");
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }
    }

    private final class InterstitialCachedAd extends CachedChartboostAd {
        InterstitialCachedAd(String location, SettableFuture<DisplayableFetchResult> settableFuture) {
            super(location, settableFuture);
        }

        @Override
        public final void cacheAd() {
            Chartboost.cacheInterstitial(location);
        }

        @Override
        void showAd() {
            if (Chartboost.hasInterstitial(location)) {
                final AdLocationKey adLocationKey = new AdLocationKey(INTERSTITIAL, location);
                // The two-argument remove takes the entry out only while it still maps to this ad,
                // so a newer fetch that replaced it under the same key stays pending.
                pendingAds.remove(adLocationKey, this);
                Chartboost.showInterstitial(location);
                shownAds.put(adLocationKey, this);
            } else {
                // Works as the rewarded path does, except that the not-ready case is logged as an
                // error.
                Logger.error("Chartboost Interstitial Ad is not ready");
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }
    }

    /**
     * Map key used by both ad maps: equals and hashCode both use adType and location, so keys
     * built separately from the same type and location string find the same entry.
     */
    final class AdLocationKey {
        Constants.AdType adType;
        String location;

        AdLocationKey(Constants.AdType adType, String location) {
            this.adType = adType;
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdLocationKey that = (AdLocationKey) o;

            if (adType != that.adType) return false;
            // The comparison allows null: two keys with null locations are equal, and a null and a
            // non-null location are not.
            return location != null ? location.equals(that.location) : that.location == null;

        }

        @Override
        public int hashCode() {
            // Computed as 31 times the type's hash plus the location's hash, with a null part
            // adding 0, which agrees with equals.
            int result = adType != null ? adType.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AdTypeToLocation{" +
                    "adType=" + adType +
                    ", location='" + location + '\'' +
                    '}';
        }
    }

    /**
     * Converts an SDK impression error into the framework's failure category; for example,
     * INTERNET_UNAVAILABLE and NETWORK_FAILURE both become NETWORK_ERROR, and any error not listed
     * becomes UNKNOWN.
     */
    private static RequestFailure toRequestFailure(CBError.CBImpressionError cbImpressionError) {
        RequestFailure requestFailure;
        switch (cbImpressionError) {
            case INTERNET_UNAVAILABLE:
            case NETWORK_FAILURE:
                requestFailure = RequestFailure.NETWORK_ERROR;
                break;
            case NO_AD_FOUND:
                requestFailure = RequestFailure.NO_FILL;
                break;
            case SESSION_NOT_STARTED:
            // Session, host-activity, orientation and user-cancellation errors are all grouped as
            // configuration errors rather than no-fill.
            case FIRST_SESSION_INTERSTITIALS_DISABLED:
            case NO_HOST_ACTIVITY:
            case WRONG_ORIENTATION:
            case USER_CANCELLATION:
            case IMPRESSION_ALREADY_VISIBLE:
                requestFailure = RequestFailure.CONFIGURATION_ERROR;
                break;
            case INTERNAL:
                requestFailure = RequestFailure.INTERNAL;
                break;
            case TOO_MANY_CONNECTIONS:
                requestFailure = RequestFailure.REMOTE_ERROR;
                break;
            default:
                requestFailure = RequestFailure.UNKNOWN;
                break;
        }
        return requestFailure;
    }

    /**
     * Holds no state of its own; every callback rebuilds a key and reads the adapter's maps, and
     * callbacks for a location with no tracked ad do nothing.
     */
    private final class ChartboostEventListener extends ChartboostDelegate {
        @Override
        public final boolean shouldRequestInterstitial(String location) {
            // The SDK is allowed every interstitial request and every display without filtering.
            return true;
        }

        @Override
        public final boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        @Override
        public final boolean shouldDisplayRewardedVideo(String location) {
            return true;
        }

        @Override
        public final void didInitialize() {
            // Completes the asynchronous start begun in onStart.
            adapterStarted.set(true);
        }

        @Override
        public final void didDisplayInterstitial(String location) {
            // Display success is looked up only in shownAds, so only an ad that went through
            // showAd receives SUCCESS.
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(INTERSTITIAL, location));

            if (cachedAd != null) {
                cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public final void didDisplayRewardedVideo(String location) {
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(REWARDED, location));

            if (cachedAd != null) {
                cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public final void didCacheInterstitial(String location) {
            // A cache success is looked up only in pendingAds; the entry stays there after its
            // future is set and leaves only when the ad is shown.
            CachedChartboostAd cachedAd = pendingAds.get(new AdLocationKey(INTERSTITIAL, location));

            if (cachedAd != null) {
                cachedAd.fetchResultFuture.set(new DisplayableFetchResult(cachedAd));
            }
        }

        @Override
        public final void didCacheRewardedVideo(String location) {
            CachedChartboostAd cachedAd = pendingAds.get(new AdLocationKey(REWARDED, location));

            if (cachedAd != null) {
                cachedAd.fetchResultFuture.set(new DisplayableFetchResult(cachedAd));
            }
        }

        @Override
        public final void didFailToLoadInterstitial(String location, CBError.CBImpressionError cbImpressionError) {
            // The failure is reported through the fetch future, and also to the display stream
            // when show() has already created an AdDisplay for this ad, or to that of a shown ad
            // that has not displayed yet.
            CachedChartboostAd cachedAd = pendingAds.get(new AdLocationKey(INTERSTITIAL, location));

            // The future fails with the mapped category, and the SDK error's enum name becomes the
            // message.
            if (cachedAd != null) {
                cachedAd.fetchResultFuture.set(
                        new DisplayableFetchResult(
                                new FetchFailure(
                                        toRequestFailure(cbImpressionError),
                                        cbImpressionError.name()
                                )
                        )
                );

                if (cachedAd.adDisplay != null) {
                    cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }
            }
            CachedChartboostAd shownAd = shownAds.get(new AdLocationKey(INTERSTITIAL, location));
            // Both maps are checked because, after a refetch, the pending entry and the shown
            // entry for one key can be different ad objects.
            if (shownAd != null && !shownAd.adDisplay.adDisplayedListener.isDone()) {
                shownAd.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }

        @Override
        public final void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError cbImpressionError) {
            // Follows the interstitial failure path: the pending ad's future gets the mapped
            // failure, and a shown ad that has not yet displayed gets NOT_READY.
            CachedChartboostAd cachedAd = pendingAds.get(new AdLocationKey(REWARDED, location));

            if (cachedAd != null) {
                cachedAd.fetchResultFuture.set(
                        new DisplayableFetchResult(
                                new FetchFailure(
                                        toRequestFailure(cbImpressionError),
                                        cbImpressionError.name()
                                )
                        )
                );

                if (cachedAd.adDisplay != null) {
                    cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }
            }
            CachedChartboostAd shownAd = shownAds.get(new AdLocationKey(REWARDED, location));
            if (shownAd != null && !shownAd.adDisplay.adDisplayedListener.isDone()) {
                shownAd.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }

        @Override
        public final void didDismissInterstitial(String location) {
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(INTERSTITIAL, location));

            if (cachedAd != null) {
                // Dismissal completes closeListener with true; the entry stays in shownAds, so
                // later callbacks for this key still reach this ad until another show replaces it.
                cachedAd.adDisplay.closeListener.set(true);
            }
        }

        @Override
        public final void didDismissRewardedVideo(String location) {
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(REWARDED, location));

            if (cachedAd != null) {
                cachedAd.adDisplay.closeListener.set(true);
            }
        }

        @Override
        public final void didClickInterstitial(String location) {
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(INTERSTITIAL, location));

            if (cachedAd != null) {
                // Each click callback sends one event, so repeated clicks on one ad produce
                // repeated click events.
                cachedAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public final void didClickRewardedVideo(String location) {
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(REWARDED, location));

            if (cachedAd != null) {
                cachedAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public final void didCompleteRewardedVideo(String location, int reward) {
            CachedChartboostAd cachedAd = shownAds.get(new AdLocationKey(REWARDED, location));

            if (cachedAd != null) {
                // The reward amount from the SDK is ignored; only the completion flag is set on
                // the ad's rewardListener.
                cachedAd.adDisplay.rewardListener.set(true);
            }
        }
    }
}
