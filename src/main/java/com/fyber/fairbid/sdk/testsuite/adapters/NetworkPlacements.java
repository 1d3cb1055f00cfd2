/*
 * Keeps, for one network adapter, the placement ids from its configuration split into unmatched
 * and matched lists, where matched means the configuration reports the id as programmatic. Matched
 * entries are filled in with the placement, ad unit and extras found under the same instance id in
 * the cached mediation configuration, and both lists are posted to the test suite messenger as
 * read-only views. The constructor runs one refresh and registers refreshTask with the endpoint
 * requester's configuration listeners, so a refresh also runs whenever that requester invokes it.
 * fetch and show look an id up among the unmatched entries first and the matched ones second. An
 * unmatched id goes straight to the adapter; a matched one goes through a one-model auction on the
 * shared scheduled executor.
 */
package com.fyber.fairbid.sdk.testsuite.adapters;

import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.banner.placement.BannerLayout;
import com.fyber.fairbid.auction.AuctionRunner;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AdRequest;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.AppConfig;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementConfig;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.PlacementRequestResult;
import com.fyber.fairbid.sdk.placements.Waterfall;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The mapping layer from each TPN to their own dictionary for supported placements and formats.
 */
public final class NetworkPlacements {

    /**
     * Static, so every instance shares this single thread; it runs the configuration listener, the
     * auction and the auction-result listener of each matched fetch.
     */
    static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Both lists stay empty until a refresh finds a non-null adapter configuration, so lookups
     * before then return null.
     */
    private List<PlacementMetadata> unmatchedPlacements = Collections.emptyList();
    private List<PlacementMetadata> matchedPlacements = Collections.emptyList();

    /**
     * The concrete network adapter for this network placements instance.
     */
    final NetworkAdapter adapter;

    /**
     * Held in a field so the same Runnable is passed to the configuration listener; field
     * initializers run before the constructor body, so it is non-null when registered.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            refreshPlacements();
        }
    };

    /**
     * The adapter is assigned first because refreshPlacements reads it; the first refresh runs
     * synchronously on the caller's thread.
     */
    private NetworkPlacements(NetworkAdapter adapter) {
        this.adapter = adapter;
        refreshPlacements();

        MediationManager.getInstance().mediateEndpointRequester.addConfigurationListener(refreshTask);
    }

    /**
     * An metadata structure to store all the Ids, ad types, and (if available) the current placement
     * which we can use to correctly configure a mediation request.
     */
    public final static class PlacementMetadata extends PlacementController.Placement {
        public final String id;
        public final Constants.AdType type;
        /**
         * Only available while there are mapped placements (iow, when the user has
         * {@link Placement}s with the enabled networks).
         */
        final Placement placement;
        /**
         * Only available while there are mapped placements (iow, when the user has
         * {@link Placement}s with the enabled networks).
         */
        final AdUnit adUnit;
        final Map<String, Object> extras;
        public final boolean active;

        /**
         * Used while gathering raw ids: active is true and the placement, ad unit and extras are
         * the empty defaults until matching replaces them.
         */
        PlacementMetadata(String id, Constants.AdType adType) {
            this(id, adType, true,
                    Placement.EMPTY, AdUnit.EMPTY, Collections.<String, Object>emptyMap());
        }

        PlacementMetadata(String id, Constants.AdType adType, boolean active,
                    Placement placement, AdUnit adUnit,
                    Map<String, Object> extras
        ) {
            // The superclass receives the same id, type and active values that are also kept in
            // this class's own fields.
            super(id, adType, active);
            this.id = id;
            this.type = adType;
            this.placement = placement;
            this.adUnit = adUnit;
            this.extras = extras;
            this.active = active;
        }

        @Override
        public final String toString() {
            // Leaves out extras and the active flag.
            return "TPNPlacementMetadata{" +
                    "id='" + id + '\'' +
                    ", type=" + type +
                    ", placement=" + placement +
                    ", adUnit=" + adUnit +
                    '}';
        }
    }

    /**
     * Creates a new network placements instance for the given network name.
     *
     * @param networkName An adapter name. See {@link AdapterStatus#name}.
     */
    public static NetworkPlacements forNetwork(@NonNull String networkName) {
        // Each call makes a new adapter instance from the status's adapter class and a new
        // instance that registers its own configuration listener.
        AdapterStatus status = AdapterStatusRepository.getInstance().findStatus(networkName);
        return new NetworkPlacements(NetworkAdapter.createAdapterFromKlass(status.adapterClass));
    }

    /**
     * Refresh/update the placements/ad units of the network adapter configuration, matching them
     * against the mediation configuration, and publishes both lists.
     */
    private void refreshPlacements() {
        // When this is null, the whole refresh is skipped: neither list changes and no messages
        // are sent.
        AdapterConfiguration configuration = adapter.getConfiguration();
        // True only for the two networks in CompatibleNetworks; it becomes the active flag of
        // matched placements, while unmatched ones keep true.
        boolean testMode = CompatibleNetworks.isSupported(adapter.getNetwork());

        if (configuration != null) {
            // Gather the "possible" placement IDs
            List<PlacementMetadata> localPlacements = new ArrayList<>();
            // The order of these three loops decides lookup priority: an id listed both as
            // rewarded and banner gives two entries, and the find methods return the rewarded one
            // because it comes first.
            for (String s : configuration.networkSets.rewardedNetworks) {
                localPlacements.add(new PlacementMetadata(s, Constants.AdType.REWARDED));
            }
            for (String s : configuration.networkSets.interstitialNetworks) {
                localPlacements.add(new PlacementMetadata(s, Constants.AdType.INTERSTITIAL));
            }
            for (String s : configuration.networkSets.bannerNetworks) {
                localPlacements.add(new PlacementMetadata(s, Constants.AdType.BANNER));
            }

            List<PlacementMetadata> unmatchedPlacements = new ArrayList<>();
            List<PlacementMetadata> matchedPlacements = new ArrayList<>();
            for (PlacementMetadata metadata : localPlacements) {
                // Splits on the adapter configuration's own programmatic check, so an id lands in
                // exactly one of the two lists.
                if (!configuration.isProgrammatic(metadata.id)) {
                    unmatchedPlacements.add(metadata);
                } else {
                    matchedPlacements.add(metadata);
                }
            }


            // All three maps are keyed by network instance id; if two network models share an
            // instance id, the one iterated last overwrites the earlier entries.
            Map<String, Placement> placementConfigMap = new HashMap<>();
            Map<String, AdUnit> adUnitMap = new HashMap<>();
            Map<String, Map<String, Object>> extrasMap = new HashMap<>();

            // We need to fill-in the metadata with the actual placements/ad units/extras
            try {
                // get() blocks the refreshing thread until the configuration cache future
                // completes, and on the first refresh that thread is the one that called
                // forNetwork.
                for (Placement placement : MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.get().getMediateResponseParser().placements.values()) {
                    for (AdUnit adUnit : placement.adUnits) {
                        for (NetworkModel networkModel : adUnit.networkModels) {
                            placementConfigMap.put(networkModel.instanceId, placement);
                            adUnitMap.put(networkModel.instanceId, adUnit);
                            extrasMap.put(networkModel.instanceId, networkModel.instanceData);
                        }
                    }
                }

                // Each matched entry is replaced in place, keeping its position; an id with no
                // network model in the configuration gets null placement, ad unit and extras,
                // because HashMap.get returns null.
                for (int i = 0; i < matchedPlacements.size(); i++) {
                    PlacementMetadata placement = matchedPlacements.get(i);

                    matchedPlacements.set(i, new PlacementMetadata(
                            placement.id,
                            placement.type,
                            testMode,
                            placementConfigMap.get(placement.id),
                            adUnitMap.get(placement.id),
                            extrasMap.get(placement.id)
                    ));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared, so callers further up can still
                // see the interruption.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // After either exception the loop above has not run, so every matched entry keeps
                // its empty defaults and active true, and the lists are still published below.
                e.printStackTrace();
            }


            // Assigned only after matching, so the find methods see either the previous lists or
            // the complete new ones.
            this.unmatchedPlacements = unmatchedPlacements;
            this.matchedPlacements = matchedPlacements;

            // 4: listing of the unmatched placements
            Message message = TestSuiteMessenger.handler.obtainMessage(4);

            // The view wraps the list that was just built, and that list is not modified again; a
            // later refresh replaces the field instead.
            message.obj = new Pair<>(adapter.getMarketingName(),
                    Collections.unmodifiableList(this.unmatchedPlacements));
            TestSuiteMessenger.handler.sendMessage(message);


            // 5: listing of the matched placements
            message = TestSuiteMessenger.handler.obtainMessage(5);

            message.obj = new Pair<>(adapter.getMarketingName(),
                    Collections.unmodifiableList(this.matchedPlacements));
            TestSuiteMessenger.handler.sendMessage(message);
        }
    }

    /**
     * Looks up a placement by its id among the unmatched placements.
     */
    private PlacementMetadata findUnmatchedPlacement(@NonNull String placementId) {
        // Linear scan returning the first entry whose id is equal, or null when none matches.
        for (PlacementMetadata unmatchedPlacement : unmatchedPlacements) {
            if (placementId.equals(unmatchedPlacement.id)) {
                return unmatchedPlacement;
            }
        }

        return null;
    }

    /**
     * Looks up a placement by its id among the matched placements.
     */
    private PlacementMetadata findMatchedPlacement(String placementId) {
        // Same scan over the matched list; it is reached only after the unmatched lookup has
        // failed.
        for (PlacementMetadata placement : matchedPlacements) {
            if (placementId.equals(placement.id)) {
                return placement;
            }
        }

        return null;
    }

    /**
     * Fetches an unmatched placement directly through the adapter, a matched one through an auction.
     */
    public final SettableFuture<FetchResult> fetch(@NonNull String placementId) {
        PlacementMetadata unmatchedPlacement = findUnmatchedPlacement(placementId);

        if (unmatchedPlacement != null) {
            // Builds fetch options from the adapter's canonical name and the entry's ad type,
            // targeting the entry's id as the network instance.
            FetchOptions.Builder builder = FetchOptions.builder(
                    adapter.getCanonicalName(),
                    unmatchedPlacement.type
            );
            builder.networkInstanceId = unmatchedPlacement.id;

            // Returns the adapter's own future, so the result comes directly from the network
            // without an auction.
            return adapter.fetch(builder.build());
        } else {
            final PlacementMetadata placement = findMatchedPlacement(placementId);
            // Returned at once and completed later on the shared executor, either by the auction
            // result or by an error.
            final SettableFuture<FetchResult> future = SettableFuture.create();

            // Waits for the configuration with a listener rather than blocking, unlike
            // refreshPlacements.
            MediationManager.getInstance().mediateEndpointRequester
                    .configurationCacheFuture
                    .addListener(new SettableFuture.Listener<MediationConfig>() {
                        @Override
                        public final void onComplete(final MediationConfig mediationConfig, Throwable error) {
                            if (error == null) {
                                // The only model offered to the auction is programmatic and built
                                // from the matched entry's ad unit id, instance id and extras.
                                List<NetworkModel> models = Collections.singletonList(
                                        new NetworkModel(
                                                adapter.getCanonicalName(),
                                                -1,
                                                NetworkModel.MediationType.PROGRAMMATIC_MEDIATION,
                                                placement.adUnit.id,
                                                placement.id,
                                                Collections.emptyList(),
                                                placement.extras,
                                                0
                                        )
                                );


                                // Pairs the stored placement with a new mediation request made
                                // from the entry's type and the placement's id.
                                PlacementRequest request = new PlacementRequest(
                                        placement.placement,
                                        new MediationRequest(
                                                placement.type,
                                                placement.placement.id
                                        )
                                );

                                // The placement's auction settings, or the configuration's default
                                // timeout when it has none.
                                PlacementConfig placementConfig = mediationConfig.getMediateResponseParser().auctions.containsKey(placement.placement.id)
                                        ? mediationConfig.getMediateResponseParser().auctions.get(placement.placement.id) : new PlacementConfig(3000);
                                // Carries only the single test model in place of the placement's
                                // configured network models.
                                Waterfall waterfall = new Waterfall(models, request.mediationRequest);
                                // Combines the SDK's app id with the exchange URL from the parsed
                                // configuration.
                                AppConfig appConfig = new AppConfig(MediationManager.getInstance().sdkConfig.appId, mediationConfig.getMediateResponseParser().exchangeUrl);
                                Map<String, Object> contextMap = mediationConfig.getMediateResponseParser().parameters;
                                AdapterPool adapterPool = mediationConfig.getAdapterPool();
                                // A new pause signal is made for each fetch, so auctions do not
                                // share pause state.
                                PauseSignal pauseSignal = new PauseSignal("test suite");
                                // The same object as the static executor; the local name is passed
                                // to the auction runner and used for the result listener.
                                ScheduledExecutorService executor = NetworkPlacements.executor;
                                ContextReference contextRef = MediationManager.getInstance().contextRef;

                                AuctionRunner auctionRunner = new AuctionRunner(
                                        true,
                                        placementConfig,
                                        waterfall,
                                        request,
                                        appConfig,
                                        contextMap,
                                        adapterPool,
                                        pauseSignal,
                                        executor,
                                        contextRef
                                );

                                // Starts the auction with an ad request whose prior result has a
                                // null first argument and no network results.
                                auctionRunner.requestAuction(new AdRequest(request, new PlacementRequestResult(null, Collections.<NetworkResult>emptyList())))
                                        .addListener(new SettableFuture.Listener<NetworkResult>() {

                                            @Override
                                            public final void onComplete(NetworkResult result, Throwable throwable) {
                                                if (throwable != null) {
                                                    // A failed auction fails the returned future with
                                                    // the same throwable.
                                                    future.setException(throwable);
                                                    return;
                                                }

                                                // Only a programmatic winner's fetch result is
                                                // passed on; any other mediation type completes the
                                                // future with NO_FILL instead.
                                                if (result.getNetwork().mediationType.equals(NetworkModel.MediationType.PROGRAMMATIC_MEDIATION)) {
                                                    future.set(result.getFetchResult());
                                                } else {
                                                    future.set(FetchResult.NO_FILL);
                                                }
                                            }
                                        }, executor);
                            } else {
                                // A failed configuration future fails the returned future with its
                                // error, and no auction starts.
                                future.setException(error);
                            }
                        }
                    }, executor);

            return future;
        }
    }

    /**
     * Shows a placement, traditionally mediated when unmatched, programmatically otherwise.
     */
    public final AdDisplay show(@NonNull String placementId) {
        // An unmatched id is shown as traditional mediation; otherwise the matched entry is shown
        // as programmatic.
        PlacementMetadata placement = findUnmatchedPlacement(placementId);
        NetworkModel.MediationType mediationType = NetworkModel.MediationType.TRADITIONAL_MEDIATION;

        // If the id is in neither list, placement stays null and the next dereference throws
        // NullPointerException.
        if (placement == null) {
            placement = findMatchedPlacement(placementId);
            mediationType = NetworkModel.MediationType.PROGRAMMATIC_MEDIATION;
        }

        // For an unmatched entry, placement.placement is the empty default, so its id is used
        // here.
        MediationRequest request = new MediationRequest(placement.type, placement.placement.id);
        // A new, default banner layout is set on the request.
        request.bannerLayout = new BannerLayout();

        MediationResult result = new MediationResult();
        DisplayOptions.Builder displayOptions = DisplayOptions.builder(placement.type);
        // The model passed in the display options carries the entry's ad unit id, instance id and
        // extras along with the mediation type chosen above.
        displayOptions.networkModel = new NetworkModel(
                adapter.getCanonicalName(),
                -1,
                mediationType,
                placement.adUnit.id,
                placement.id,
                Collections.emptyList(),
                placement.extras,
                0
        );

        // The adapter's AdDisplay is returned directly to the caller.
        return adapter.show(
                request,
                result,
                displayOptions.build()
        );
    }
}
