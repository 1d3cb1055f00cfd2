/*
 * Mediates interstitial and rewarded ads through the Unity Ads SDK. onInit checks device support,
 * the game_id and which ad types have placements. onStart commits mediation metadata and
 * initializes UnityAds with a UnityAdsListener. performNetworkFetch reads the last placement state
 * that listener recorded. READY and the failure states answer at once, while WAITING parks the
 * future in pendingFutures until onUnityAdsPlacementStateChanged reports another state.
 * placementAds holds each placement's current PlacementAd, which show() plays through UnityAds and
 * whose AdDisplay is fed by the listener's start, click and finish callbacks.
 */
package com.fyber.fairbid.sdk.adapters;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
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
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsAdapter extends NetworkAdapter {

    /**
     * Empty until onInit adds the types that have placements; returned as the configured
     * capabilities.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Tracks at most one {@link PlacementAd} per placement ID.
     */
    private Map<String, PlacementAd> placementAds = new HashMap<>();

    /**
     * Last placement state reported by UnityAds for each placement ID.
     */
    private Map<String, UnityAds.PlacementState> placementStates = Collections.synchronizedMap(new HashMap<String, UnityAds.PlacementState>());

    /**
     * Fetches awaiting a non-WAITING state, keyed by placement ID; a later WAITING fetch for the
     * same ID replaces the earlier entry.
     */
    private Map<String, SettableFuture<DisplayableFetchResult>> pendingFutures = new HashMap<>();

    /**
     * Receives the SDK callbacks and translates them into fetch results and display events for the
     * tracked PlacementAds.
     */
    private final class UnityAdsListener implements IUnityAdsExtendedListener {

        private boolean containsPlacement(final String placementId) {
            return placementAds.containsKey(placementId);
        }

        @Override
        public final void onUnityAdsReady(final String placementId) {

            //Do nothing here.
            //The "ready" state is handled inside the
            //onUnityAdsPlacementStateChanged implementation instead.
        }

        @Override
        public final void onUnityAdsError(final UnityAds.UnityAdsError unityAdsError,
                                          final String message) {
            Logger.error("UnityAds error detected. " +
                    "Error name: " + unityAdsError.name() +
                        ". Message: " + message);
        }

        @Override
        public final void onUnityAdsStart(final String placementId) {
            // Events for placements with no tracked ad are ignored.
            if (!containsPlacement(placementId)) {
                return;
            }
            final PlacementAd placementAd = placementAds.get(placementId);

            // Playback start is reported as a successful display.
            placementAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onUnityAdsFinish(final String placementId,
                                           final UnityAds.FinishState finishState) {
            // Removing first ends tracking of this ad, so later start or click callbacks for the
            // ID are ignored until a new fetch.
            final PlacementAd placementAd = placementAds.remove(placementId);
            if (placementAd == null) {
                return;
            }

            switch (finishState) {
                // On ERROR the method returns early, so no reward or close is reported.
                case ERROR:
                    //A failed display sends no close event
                    final DisplayResult result = new DisplayResult(new DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "Ad display failed.", null));
                    placementAd.display.displayEventStream.sendEvent(result);
                    return;
                // Only rewarded ads report a reward, false when skipped and true when completed;
                // every state except ERROR then reports a close.
                case SKIPPED:
                    if (placementAd.rewarded) {
                        placementAd.display.rewardListener.set(false);
                    }
                    break;
                case COMPLETED:
                    if (placementAd.rewarded) {
                        placementAd.display.rewardListener.set(true);
                    }
                    break;
            }

            placementAd.display.closeListener.set(true);
        }

        @Override
        public final void onUnityAdsClick(final String placementId) {
            if (!containsPlacement(placementId)) {
                return;
            }
            final PlacementAd placementAd = placementAds.get(placementId);

            placementAd.display.clickEventStream.sendEvent(true);
        }

        @Override
        public final void onUnityAdsPlacementStateChanged(final String placementId,
                                                    final UnityAds.PlacementState oldState,
                                                    final UnityAds.PlacementState newState) {
            Logger.debug("UnityAds adapter = placement " + placementId +
                    " changed state " + oldState.name() + " -> " + newState.name());

            // Every state is recorded, WAITING included, so later fetches start from the latest
            // state.
            placementStates.put(placementId, newState);


            // WAITING is not final, so any pending future stays parked.
            if (newState == UnityAds.PlacementState.WAITING) {
                return;
            }

            final SettableFuture<DisplayableFetchResult> pendingFuture = pendingFutures.remove(placementId);
            if (pendingFuture == null) {
                // not waiting for any fetches
                return;
            }

            switch (newState) {
                case READY:
                    // READY with no tracked ad for the ID ends the fetch as an UNKNOWN failure.
                    final PlacementAd placementAd = placementAds.get(placementId);
                    if (placementAd != null) {
                        pendingFuture.set(new DisplayableFetchResult(placementAd));
                    } else {
                        pendingFuture.set(new DisplayableFetchResult(
                                new FetchFailure(
                                        RequestFailure.UNKNOWN,
                                        "Some unknown error occurred")));
                    }
                    break;
                case NO_FILL:
                    // Failed placements drop their tracked ad so later callbacks for them are
                    // ignored.
                    placementAds.remove(placementId);
                    pendingFuture.set(new DisplayableFetchResult(
                            new FetchFailure(
                                    RequestFailure.NO_FILL,
                                    "No fill")));
                    break;
                case NOT_AVAILABLE:
                case DISABLED:
                    placementAds.remove(placementId);
                    pendingFuture.set(new DisplayableFetchResult(
                            new FetchFailure(
                                    RequestFailure.UNAVAILABLE,
                                    "Placement not available")));
                    break;
            }

        }

    }

    /**
     * One fetched placement, shown through UnityAds; its display receives the events sent by
     * UnityAdsListener.
     */
    private final class PlacementAd implements CachedAd {

        final String placementId;
        final boolean rewarded;
        final AdDisplay display;

        PlacementAd(final String placementId, final boolean rewarded) {
            this.placementId = placementId;
            this.rewarded = rewarded;

            // Each ad gets its own AdDisplay, so a refetch replaces both the ad and its event
            // streams.
            display = AdDisplay.newBuilder().build();
        }

        //Expiry is not tracked for UnityAds placements
        @Override
        public final void setExpiryListener(final ExpiryListener listener) {
        }

        @Override
        public final AdDisplay show(final MediationRequest request,
                                    final MediationResult result,
                                    final DisplayOptions options) {
            final Activity activityReference = getContextReference().activity;

            // Without a ready placement or an activity, NOT_READY is sent and the same display is
            // returned with nothing shown.
            if (!UnityAds.isReady(placementId) || activityReference == null) {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("UnityAds placement '" + placementId + "' is not ready to be shown");
                return display;
            }

            UnityAds.show(activityReference, placementId);

            return display;
        }
    }

    /**
     * Replaces any earlier ad for the ID; only REWARDED sets the rewarded flag.
     */
    private PlacementAd createAd(final Constants.AdType adType,
                                 final String placementId) {
        final PlacementAd placementAd = new PlacementAd(placementId, adType == Constants.AdType.REWARDED);
        placementAds.put(placementId, placementAd);
        return placementAd;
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
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.unity3d.services.ads.adunit.AdUnitActivity");
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Available whenever a non-empty game_id is configured.
        return !isConfigEmpty("game_id");
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Game ID: " + getConfiguration().getValue("game_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_unityads;
    }

    @Override
    public String getMarketingVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.UNITYADS;
    }

    @Override
    public boolean isOnBoard() {
        // Present only when the UnityAds class is on the classpath.
        return Utils.classExists("com.unity3d.ads.UnityAds");
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Start completes through adapterStarted, which onStart sets.
        return true;
    }

    @Override
    public void onInit() throws ConfigurationError {
        if (!UnityAds.isSupported()) {
            throw new ConfigurationError("UnityAds is not supported on this device");
        }

        if (TextUtils.isEmpty(getConfiguration().getValue("game_id"))) {
            throw new ConfigurationError("UnityAds Game ID not found");
        }

        final NetworkSets sets = getConfiguration().networkSets;
        // configuredAdTypes is filled only from the separate per-type checks below.
        if (!sets.hasNetworks(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for UnityAds");
        } else {
            if (sets.hasNetworks(Constants.AdType.INTERSTITIAL)) {
                configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
            }
            if (sets.hasNetworks(Constants.AdType.REWARDED)) {
                configuredAdTypes.add(Constants.AdType.REWARDED);
            }
        }
    }

    @Override
    protected void onStart() {
        // Without an activity the start is marked failed and UnityAds is not initialized.
        final Activity activityReference = getContextReference().activity;
        if (activityReference != null) {
            final MediationMetaData mediationMetaData = new MediationMetaData(activityReference);
            mediationMetaData.setName("Globex");
            mediationMetaData.setVersion("2.6.0");
            mediationMetaData.commit();

            UnityAds.initialize(activityReference,
                    getConfiguration().getValue("game_id"),
                    new UnityAdsListener(),
                    Utils.isTestMode(activityReference));
            // SDK debug output follows this app's logger setting.
            UnityAds.setDebugMode(Logger.isEnabled());
            adapterStarted.set(true);
        } else {
            adapterStarted.set(false);
        }
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(
            final FetchOptions fetchOptions) {
        final Constants.AdType adType = fetchOptions.getAdType();
        final String placementId = fetchOptions.getCustomPlacementId();
        // A fetch with no placement ID fails at once with CONFIGURATION_ERROR.
        if (TextUtils.isEmpty(placementId)) {
            final SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();
            fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return fetchResultFuture;
        }

        // Before any state callback has arrived every placement counts as WAITING. Once any state
        // is known, an unknown ID becomes NOT_AVAILABLE, e.g. with {A: READY} a fetch for B fails
        // at once.
        UnityAds.PlacementState placementState = UnityAds.PlacementState.WAITING;

        if (!placementStates.isEmpty()) {
            // Both branches give the same result; the first uses getOrDefault, the second a null
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                placementState = placementStates.getOrDefault(placementId,
                        UnityAds.PlacementState.NOT_AVAILABLE);
            } else {
                placementState = placementStates.get(placementId);
                if (placementState == null) {
                    placementState = UnityAds.PlacementState.NOT_AVAILABLE;
                }
            }

        }

        DisplayableFetchResult fetchResult = null;
        final SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();
        switch (placementState) {
            case WAITING:
                // An ad is created now and resolved later by the state listener.
                createAd(adType, placementId);
                pendingFutures.put(placementId, fetchResultFuture);
                break;
            case READY:
                final PlacementAd readyPlacement = createAd(adType, placementId);
                fetchResult = new DisplayableFetchResult(readyPlacement);
                break;
            // Failure states create no ad.
            case NO_FILL:
                fetchResult = new DisplayableFetchResult(
                        new FetchFailure(
                                RequestFailure.NO_FILL,
                                "No fill"));
                break;
            case NOT_AVAILABLE:
            case DISABLED:
                fetchResult = new DisplayableFetchResult(
                        new FetchFailure(
                                RequestFailure.UNAVAILABLE,
                                "Placement not available"));
                break;
        }

        // A WAITING fetch leaves the future unset until the listener completes it.
        if (fetchResult != null) {
            fetchResultFuture.set(fetchResult);
        }

        return fetchResultFuture;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setGdprConsent(final int consent) {
        // Any value other than 0 or 1 sets no consent key but still commits.
        final MetaData metaData = new MetaData(getContextReference().getApp());
        // 0: consent declined, 1: consent given
        switch (consent) {
            case 0:
                metaData.set("gdpr.consent", false);
                break;
            case 1:
                metaData.set("gdpr.consent", true);
                break;
        }
        metaData.commit();
    }
}
