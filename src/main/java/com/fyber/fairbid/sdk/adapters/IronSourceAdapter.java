/*
 * Connects the mediation layer to the IronSource demand-only SDK for interstitial and rewarded
 * ads. onInit checks for an app key and for placements, and records which ad types are configured.
 * onStart then initializes the SDK on the UI thread and registers one interstitial listener and
 * one rewarded listener. Each fetch stores a pending ad under its placement id in one of two maps,
 * starts a load and returns that ad's future. The listeners look up the same id to complete the
 * future and to push open, click, close, reward and failure events into the ad's current
 * AdDisplay.
 */
package com.fyber.fairbid.sdk.adapters;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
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
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceAdapter extends NetworkAdapter {

    /**
     * Stays null until the first isConsentSupported call and then holds the cached result of the
     * reflection check.
     */
    private AtomicBoolean consentMethodChecked;
    /**
     * Starts empty and is filled only by onInit; getConfiguredAdTypeCapabilities returns this same
     * set.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Keyed by placement (instance) id. Every interstitial fetch replaces the entry, so listener
     * callbacks for an id reach the most recently fetched ad.
     */
    private Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    /**
     * Keyed by placement id. An entry is removed on load failure, so the next fetch for that id
     * builds a fresh ad instead of reusing the failed one.
     */
    private Map<String, RewardedVideoAd> rewardedAds = new HashMap<>();

    /**
     * Maps an SDK error code to a mediation failure reason: for example 509 gives NO_FILL and 520
     * gives NETWORK_ERROR. Code 510 and any code not listed give UNKNOWN.
     */
    static RequestFailure errorToRequestFailure(IronSourceError error) {
        switch (error.getErrorCode()) {
            case 509:
                return RequestFailure.NO_FILL;

            case 501:
            case 502:
            case 505:
            case 524:
            case 526:
            case 527:
                return RequestFailure.CONFIGURATION_ERROR;
            case 520:
                return RequestFailure.NETWORK_ERROR;
            case 508:
                return RequestFailure.BAD_CREDENTIALS;
            case 510:
                return RequestFailure.UNKNOWN;
            default:
                return RequestFailure.UNKNOWN;
        }
    }

    /**
     * Checks whether the version of IronSource in the classpath is able to handle
     * user consent, by checking for the presence of a public method called setConsent.
     * The result is cached in memory after the first call.
     *
     * @return true if the IronSource version supports consent.
     */
    private boolean isConsentSupported() {
        // The null check means the reflection lookup runs only on the first call, and later calls
        // just read the cached flag.
        if (consentMethodChecked == null) {
            consentMethodChecked = new AtomicBoolean(false);
            try {
                // getMethod throws NoSuchMethodException when the method is absent, which leaves
                // the flag false.
                IronSource.class.getMethod("setConsent", boolean.class);
                consentMethodChecked.set(true);
            } catch (NoSuchMethodException ignored) {
                // version not supported, will return false
            }
        }

        return consentMethodChecked.get();
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as present when the app_id value is non-empty. onInit requires the
        // same key, and onStart passes it to the SDK as the app key.
        return !isConfigEmpty("app_id");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.InterstitialActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity"
        );
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App Key: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_ironsource;
    }

    @Override
    public String getMarketingVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.IRONSOURCE;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE"
        );
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Returning true means the start result is reported later through adapterStarted, which
        // the task submitted in onStart sets.
        return true;
    }

    @Override
    public boolean isOnBoard() {
        return Utils.classExists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // Fails the init before any SDK call when the app key is missing.
        if (TextUtils.isEmpty(getConfiguration().getValue("app_id"))) {
            throw new ConfigurationError("No App Key for Iron Source");
        }

        final NetworkSets networkSets = getConfiguration().networkSets;

        // Rejects the configuration when hasNetworks finds nothing for these two types. After
        // that, each type is added to configuredAdTypes only if networksFor reports it.
        if (!networkSets.hasNetworks(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for IronSource");
        }

        if (networkSets.networksFor(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }

        if (networkSets.networksFor(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    protected void onStart() {
        // SDK calls run on the UI thread executor. Without a current activity the start is marked
        // failed and the SDK is not initialized.
        uiThreadExecutorService.submit( () -> {
            Activity activity = getContextReference().activity;
            if (activity == null) {
                adapterStarted.set(false);
                return;
            }
            String appKey = getConfiguration().getValue("app_id");
            IronSource.onResume(activity);
            IronSource.setMediationType("heyzap");
            // Initializes demand-only mode for both ad units. Both listeners are registered before
            // adapterStarted is set, so load callbacks have a receiver once the adapter counts as
            // started.
            IronSource.initISDemandOnly(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);

            //Init Listeners
            IronSource.setISDemandOnlyInterstitialListener(new InterstitialListener());
            IronSource.setISDemandOnlyRewardedVideoListener(new RewardedVideoListener());
            adapterStarted.set(true);
        });
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        String placementId = fetchOptions.getCustomPlacementId();

        // Without a custom placement id there is nothing to load, so the method returns an already
        // completed failed future and makes no SDK call.
        if (TextUtils.isEmpty(placementId)) {
            SettableFuture<DisplayableFetchResult> result = SettableFuture.create();
            result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No instance found.")));
            return result;
        }

        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:{
                // The new ad goes into the map before the load starts, so the ready or failed
                // callback for this id completes this ad's future.
                InterstitialAd interstitialAd = new InterstitialAd(placementId);
                interstitialAds.put(placementId, interstitialAd);

                // If the SDK already holds a ready interstitial for the id, the future completes
                // at once and no new load is issued.
                if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                    interstitialAd.fetchResult.set(new DisplayableFetchResult(interstitialAd));
                } else {
                    IronSource.loadISDemandOnlyInterstitial(interstitialAd.placementId);
                }

                return interstitialAd.fetchResult;
            }
            case REWARDED:{
                // An existing entry is reused only when the SDK also reports the video as
                // available. The caller then gets a new completed future wrapping that ad, not the
                // ad's own fetchResult.
                if (rewardedAds.containsKey(placementId) && IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                    SettableFuture<DisplayableFetchResult> result = SettableFuture.create();
                    result.set(new DisplayableFetchResult(rewardedAds.get(placementId)));
                    return result;
                }
                // Otherwise a new ad replaces any old entry, and onRewardedVideoAdLoadSuccess or
                // onRewardedVideoAdLoadFailed completes its future.
                RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(placementId);
                rewardedAds.put(placementId, rewardedVideoAd);
                IronSource.loadISDemandOnlyRewardedVideo(placementId);
                return rewardedVideoAd.fetchResult;
            }
            default:{
                SettableFuture<DisplayableFetchResult> result = SettableFuture.create();
                // Any ad type other than interstitial or rewarded fails at once with INTERNAL.
                result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
                return result;
            }
        }
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "IronSource SDK v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));
        // Only 0 and 1 reach the SDK, as false and true. The reflection check guards the direct
        // setConsent calls, which would throw NoSuchMethodError at run time if the library lacked
        // that method.
        if (isConsentSupported()) {
            switch (gdprConsent) {
                case 0:
                    IronSource.setConsent(false);
                    break;
                case 1:
                    IronSource.setConsent(true);
                    break;
                default:
                    // any other value leaves the consent unset
                    break;
            }
        } else {
            Logger.debug(String.format(Locale.ENGLISH, "This version of IronSource SDK - v%s - is not supporting GDPR yet.\n" +
                    "Please update to 6.7.9 or higher", getMarketingVersion()));
        }
    }
    
    private final class RewardedVideoAd extends PendingAd {

        /**
         * Set by onRewardedVideoAdRewarded, then read and cleared by onRewardedVideoAdClosed.
         */
        private boolean rewardGranted = false;

        RewardedVideoAd(String placementId) {
            super(placementId);
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            // Each show builds a fresh AdDisplay. The listeners reach it through the map entry for
            // this placement id, so events arrive only while this ad is still that entry.
            adDisplay = AdDisplay.newBuilder().build();

            if (!IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                // When no video is available, NOT_READY is sent at once and nothing is shown.
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                if (rewardedAds.containsKey(placementId)) {
                    // Gives the map entry an unset future. A later load-success callback for this
                    // id then completes that new future instead of the one the earlier fetch
                    // returned.
                    rewardedAds.get(placementId).fetchResult = SettableFuture.create();
                }
                IronSource.showISDemandOnlyRewardedVideo(placementId);
            }
            return adDisplay;
        }
    }

    private final class InterstitialAd extends PendingAd {

        InterstitialAd(String placementId) {
            super(placementId);
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            adDisplay = AdDisplay.newBuilder().build();

            // Same readiness rule as the rewarded show: NOT_READY is sent at once when the SDK has
            // no ready interstitial for the id.
            if (!IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                IronSource.showISDemandOnlyInterstitial(placementId);
            }
            return adDisplay;
        }
    }

    /**
     * Holds the placement id, the future a fetch returns and the AdDisplay in current use. The
     * listeners complete the future and send display events through these fields.
     */
    abstract class PendingAd implements CachedAd {

        final String placementId;
        SettableFuture<DisplayableFetchResult> fetchResult;
        AdDisplay adDisplay;

        PendingAd(String placementId) {
            this.fetchResult = SettableFuture.create();
            // A display exists from construction, so a callback that arrives before show still has
            // a non-null target.
            this.adDisplay = AdDisplay.newBuilder().build();
            this.placementId = placementId;
        }

        /**
         * Ads here never expire on their own, so the listener is ignored.
         */
        @Override
        public void setExpiryListener(CachedAd.ExpiryListener listener) {
            //Do nothing
        }

        /**
         * Default for subclasses that do not override show: it reports NOT_SUPPORTED at once.
         */
        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            adDisplay = AdDisplay.newBuilder().build();
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_SUPPORTED);
            return adDisplay;
        }
    }

    /**
     * Every callback looks up the instance id in interstitialAds and ignores ids with no entry.
     */
    private final class InterstitialListener implements ISDemandOnlyInterstitialListener {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            if (interstitialAds.containsKey(instanceId)) {
                InterstitialAd interstitialAd = interstitialAds.get(instanceId);
                // Completes the fetch with the ad itself, which lets the mediation layer call show
                // on it later.
                interstitialAd.fetchResult.set(new DisplayableFetchResult(interstitialAd));
            }
        }
        @Override
        public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
            if (interstitialAds.containsKey(instanceId)) {
                InterstitialAd interstitialAd = interstitialAds.get(instanceId);
                // The failure reason comes from errorToRequestFailure, and the SDK's message is
                // kept alongside it.
                interstitialAd.fetchResult.set(new DisplayableFetchResult(new FetchFailure(errorToRequestFailure(ironSourceError), ironSourceError.getErrorMessage())));
            }
        }
        @Override
        public void onInterstitialAdOpened(String instanceId) {
            if (interstitialAds.containsKey(instanceId)) {
                // Opening the ad is what marks the display as successful.
                interstitialAds.get(instanceId).adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }
        @Override
        public void onInterstitialAdClosed(String instanceId) {
            if (interstitialAds.containsKey(instanceId)) {
                // Closing completes the display's close listener with true.
                interstitialAds.get(instanceId).adDisplay.closeListener.set(true);
            }
        }
        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            if (interstitialAds.containsKey(instanceId)) {
                InterstitialAd interstitialAd = interstitialAds.get(instanceId);
                // Every show failure is reported as INTERNAL_ERROR carrying the SDK message,
                // whatever the error code.
                DisplayResult displayResult = new DisplayResult(
                        new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, ironSourceError.getErrorMessage(), null));
                interstitialAd.adDisplay.displayEventStream.sendEvent(displayResult);
            }
        }
        @Override
        public void onInterstitialAdClicked(String instanceId) {
            if (interstitialAds.containsKey(instanceId)) {
                // Each click sends one click event.
                interstitialAds.get(instanceId).adDisplay.clickEventStream.sendEvent(true);
            }
        }
    }

    /**
     * Callbacks act only on ids present in rewardedAds.
     */
    private final class RewardedVideoListener implements ISDemandOnlyRewardedVideoListener {
        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            if (rewardedAds.containsKey(instanceId)) {
                rewardedAds.get(instanceId).adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }
        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            if (rewardedAds.containsKey(instanceId)) {
                // Only records the reward here. The reward listener is completed when the ad
                // closes, so the reward result arrives together with the close.
                rewardedAds.get(instanceId).rewardGranted = true;
            }
        }
        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            if (rewardedAds.containsKey(instanceId)) {
                RewardedVideoAd rewardedAd = rewardedAds.get(instanceId);
                // Example: a rewarded callback followed by a close sets rewardListener to true,
                // and a close with no rewarded callback sets it to false. The reward result is
                // always set before closeListener.
                if (rewardedAd.rewardGranted) {
                    rewardedAd.adDisplay.rewardListener.set(true);
                } else {
                    rewardedAd.adDisplay.rewardListener.set(false);
                }
                //Reset granted state
                rewardedAd.rewardGranted = false;
                rewardedAd.adDisplay.closeListener.set(true);
            }
        }
        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
            // The null check on get has the same effect as the containsKey checks used elsewhere.
            RewardedVideoAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                FetchFailure fetchFailure = new FetchFailure(errorToRequestFailure(ironSourceError), ironSourceError.getErrorMessage());
                rewardedAd.fetchResult.set(new DisplayableFetchResult(fetchFailure));
                // Removal makes the next fetch for this id create and load a new ad, because the
                // reuse path requires an entry in the map.
                rewardedAds.remove(instanceId);
            }
        }
        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            RewardedVideoAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                // The entry stays in the map, so a later fetch can reuse it while the SDK reports
                // the video as available.
                rewardedAd.fetchResult.set(new DisplayableFetchResult(rewardedAd));
            }
        }
        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            if (rewardedAds.containsKey(instanceId)) {
                RewardedVideoAd rewardedAd = rewardedAds.get(instanceId);
                DisplayResult displayResult = new DisplayResult(
                        new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, ironSourceError.getErrorMessage(), null));
                // As with interstitials, every show failure becomes INTERNAL_ERROR with the SDK
                // message.
                rewardedAd.adDisplay.displayEventStream.sendEvent(displayResult);
            }
        }
        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            if (rewardedAds.containsKey(instanceId)) {
                RewardedVideoAd rewardedAd = rewardedAds.get(instanceId);
                // Each click sends one click event on the ad's current display.
                rewardedAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }
    }
}
