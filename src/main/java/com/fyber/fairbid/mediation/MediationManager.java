package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.auction.AuctionRunner;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.GlobalPauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.concurrency.UiThreadExecutorService;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediateResponseParser;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.DisplayAttempt;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.handler.BannerEventHandler;
import com.fyber.fairbid.mediation.handler.DisplayEvents;
import com.fyber.fairbid.mediation.handler.InterstitialHandler;
import com.fyber.fairbid.mediation.handler.LtvProviderHandler;
import com.fyber.fairbid.mediation.handler.RewardedHandler;
import com.fyber.fairbid.mediation.handler.TrackingEventReporter;
import com.fyber.fairbid.mediation.reporting.MediationReporter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.AdPlacement;
import com.fyber.fairbid.sdk.placements.AdRequest;
import com.fyber.fairbid.sdk.placements.AppConfig;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.PlacementConfig;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.PlacementRequestResult;
import com.fyber.fairbid.sdk.placements.Waterfall;
import com.fyber.inneractive.sdk.config.GlobalConfigManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's mediation core, created once when the SDK starts: it holds the app's context and pause signal and
 * requests the mediation configuration. Once the configuration is there it creates the ad-type handlers and the
 * tracking reporter on one DisplayEvents stream; it runs each request down its placement's waterfall, keeps the
 * fill until it is shown, and publishes the request-start, fetch-result and display events.
 */
public final class MediationManager {

    /**
     * How long a network instance of a waterfall may take to fetch before the next one is tried.
     */
    static final long FETCH_TIMEOUT_SECONDS = 10;

    /**
     * Runs a listener on whichever thread completes the future, with no hand-off, so only short
     * work is passed to it.
     */
    private static final Executor DIRECT = Runnable::run;

    /**
     * Volatile so that getInstance, which takes no lock, sees the manager that start assigned
     * under its lock.
     */
    private static volatile MediationManager instance;

    public final FairBid.Settings sdkConfig;
    public final ContextReference contextRef;
    public final GlobalPauseSignal globalPauseSignal;
    public final MediateEndpointRequester mediateEndpointRequester;
    public final LtvProviderHandler ltvProviderHandler;

    public final ExecutorService uiThreadExecutorService = new UiThreadExecutorService();
    public final DisplayEvents displayEvents = new DisplayEvents();
    /**
     * Runs the auctions' exchange requests, which block a thread while they wait, and their timers.
     */
    private final ScheduledExecutorService auctionExecutor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "FairBid-auction");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null until the configuration arrives.
     */
    @Nullable
    public volatile InterstitialHandler interstitialHandler;
    @Nullable
    public volatile RewardedHandler rewardedHandler;
    /**
     * Kept so that a listener set before the configuration arrives reaches the handler when it is
     * created. Guarded by this, like the handler fields.
     */
    private InterstitialListener interstitialListener;
    private RewardedListener rewardedListener;
    @Nullable
    public volatile BannerEventHandler bannerEventHandler;
    private BannerListener bannerListener;
    /**
     * The fill of each placement, by placement id, until it is shown.
     */
    private final Map<Integer, AdPlacement> fills = new ConcurrentHashMap<>();
    /**
     * Stands for the configuration when there is none (set before the requests run).
     */
    private volatile MediationConfig emptyConfig;

    private MediationManager(@NonNull FairBid.Settings sdkConfig, @NonNull ContextReference contextRef, @NonNull GlobalPauseSignal globalPauseSignal) {
        this.sdkConfig = sdkConfig;
        this.contextRef = contextRef;
        this.globalPauseSignal = globalPauseSignal;
        this.mediateEndpointRequester = new MediateEndpointRequester(sdkConfig.appId, contextRef, ExecutorPool.getExecutor());
        this.ltvProviderHandler = new LtvProviderHandler(contextRef, ExecutorPool.getExecutor());
        GlobalConfigManager.addListener(ltvProviderHandler);
    }

    /**
     * Null before the SDK starts.
     */
    @Nullable
    public static MediationManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the manager; later calls return it and ignore their arguments.
     * The lock keeps two calls from building two managers.
     */
    public static synchronized MediationManager start(@NonNull FairBid.Settings sdkConfig, @NonNull ContextReference contextRef, @NonNull GlobalPauseSignal globalPauseSignal) {
        if (instance == null) {
            instance = new MediationManager(sdkConfig, contextRef, globalPauseSignal);
            instance.mediateEndpointRequester.load();
            final MediationManager manager = instance;
            manager.mediateEndpointRequester.configurationCacheFuture.addListener(
                    (MediationConfig config, Throwable error) -> manager.onConfiguration(config, error), DIRECT);
        }
        return instance;
    }

    /**
     * Runs on the thread that completes the configuration future. On error the empty configuration
     * lets requests fail per placement instead of never completing.
     */
    private void onConfiguration(MediationConfig config, Throwable error) {
        if (error != null) {
            Logger.error("MediationManager - no configuration, no ads can be requested: " + error);
            // The handlers still answer the app: its requests and shows fail as for placements the configuration lacks.
            config = MediationConfig.empty(contextRef);
            emptyConfig = config;
        }
        // The handlers call the app's listeners on the main thread; tracking runs HTTP in the background.
        InterstitialHandler interstitial = new InterstitialHandler(sdkConfig, ExecutorPool.getScheduledExecutor(), globalPauseSignal, uiThreadExecutorService, config);
        RewardedHandler rewarded = new RewardedHandler(sdkConfig, ExecutorPool.getScheduledExecutor(), globalPauseSignal, uiThreadExecutorService, config);
        // The listener is read and the handler published under the same lock as the setters. A
        // concurrent setter then either stores its listener before this block, where it is read
        // here, or finds the handler non-null afterwards. No listener is lost.
        synchronized (this) {
            interstitial.setListener(interstitialListener);
            rewarded.setListener(rewardedListener);
            interstitialHandler = interstitial;
            rewardedHandler = rewarded;
        }
        // Handlers hear events on the main thread. They are added only after they are published
        // and hold the listeners.
        displayEvents.addListener(interstitial, uiThreadExecutorService);
        displayEvents.addListener(rewarded, uiThreadExecutorService);
        BannerEventHandler banner = new BannerEventHandler(ExecutorPool.getScheduledExecutor(), uiThreadExecutorService, config);
        synchronized (this) {
            banner.listenerRef.set(bannerListener);
            bannerEventHandler = banner;
        }
        displayEvents.addListener(banner, uiThreadExecutorService);
        displayEvents.addListener(new TrackingEventReporter(ExecutorPool.getExecutor(), MediationReporter.getInstance(), null), ExecutorPool.getExecutor());
    }

    /**
     * Synchronized with onConfiguration's publication of the handler; see there.
     */
    public synchronized void setInterstitialListener(@Nullable InterstitialListener listener) {
        interstitialListener = listener;
        if (interstitialHandler != null) {
            interstitialHandler.setListener(listener);
        }
    }

    public synchronized void setRewardedListener(@Nullable RewardedListener listener) {
        rewardedListener = listener;
        if (rewardedHandler != null) {
            rewardedHandler.setListener(listener);
        }
    }

    public synchronized void setBannerListener(@Nullable BannerListener listener) {
        bannerListener = listener;
        if (bannerEventHandler != null) {
            bannerEventHandler.listenerRef.set(listener);
        }
    }

    /**
     * Runs the request once the configuration is there. The handler of its ad type hears the request start and
     * then whether an ad is available.
     */
    public void submitRequest(@NonNull final MediationRequest request) {
        // Waits for the configuration, then runs on a background executor. With no configuration
        // the request runs against emptyConfig, so its placement is missing and the request fails.
        mediateEndpointRequester.configurationCacheFuture.addListener((MediationConfig config, Throwable error) -> {
            if (error != null) {
                Logger.error("MediationManager - cannot run " + request + " without a configuration: " + error);
            }
            runRequest(error != null ? emptyConfig : config, request);
        }, ExecutorPool.getExecutor());
    }

    private void runRequest(@NonNull MediationConfig config, @NonNull MediationRequest request) {
        Constants.AdType adType = request.adType;
        int placementId = request.placementId;
        request.requestTimestamp = System.currentTimeMillis();
        if (adType == Constants.AdType.BANNER) {
            // Seconds between refreshes of a shown banner, from the configuration's parameters; none without it.
            Object refresh = config.getMediateResponseParser().parameters.get("banner_refresh_interval");
            // A fractional value is truncated, for example 30.9 becomes 30. A missing or
            // non-numeric value gives 0.
            request.refreshInterval = refresh instanceof Number ? ((Number) refresh).intValue() : 0;
        }
        // Sent for every request, before any result event, even when the placement turns out to be
        // unknown.
        displayEvents.eventStream.sendEvent(new DisplayEvents.RequestStartEvent(adType, placementId));

        Placement placement = config.getMediateResponseParser().placements.get(placementId);
        // A placement id that belongs to another ad type counts as missing.
        if (placement == null || placement.adType != adType) {
            Logger.debug("MediationManager - the configuration has no " + adType + " placement " + placementId);
            request.setNoResult(new IllegalArgumentException("No " + adType + " placement " + placementId));
            displayEvents.eventStream.sendEvent(new DisplayEvents.ErrorEvent(adType, placementId));
            return;
        }

        SettableFuture<FetchResult> fetchFuture = SettableFuture.create();
        // Sent before any fetch starts. The handlers then hold the future before it is set, even
        // when a kept fill sets it right away.
        displayEvents.eventStream.sendEvent(new DisplayEvents.ErrorEvent(adType, placementId, fetchFuture));
        AdPlacement fill = fills.get(placementId);
        // A kept fill is reused only while its adapter still reports it ready. Otherwise the
        // waterfall runs again, and a new fill replaces it.
        if (fill != null && isReady(fill)) {
            // Still available: the request gets the fill it already has.
            request.setResult(fill.networkResult);
            fetchFuture.set(fill.networkResult.getFetchResult());
            return;
        }
        // Waterfall order is the ad units in order, each with its network models in order.
        List<NetworkModel> waterfall = new ArrayList<>();
        for (AdUnit adUnit : placement.adUnits) {
            waterfall.addAll(adUnit.networkModels);
        }
        PlacementConfig auction = config.getMediateResponseParser().auctions.get(placementId);
        if (auction != null) {
            runAuction(config, request, placement, auction, waterfall, fetchFuture);
            return;
        }
        // NO_FILL is what an empty waterfall reports.
        fetchFrom(config, request, waterfall, 0, fetchFuture, FetchResult.NO_FILL);
    }

    /**
     * Fetches from the waterfall's instance at index, going on to the next one when its adapter is missing, did
     * not start, does not serve the ad type, or its fetch fails or times out. After the last one the request
     * fails with the last failure.
     */
    private void fetchFrom(final MediationConfig config, final MediationRequest request, final List<NetworkModel> waterfall,
                           final int index, final SettableFuture<FetchResult> fetchFuture, FetchResult lastFailure) {
        if (index >= waterfall.size()) {
            request.setNoResult(new Exception("No fill: " + lastFailure));
            fetchFuture.set(lastFailure);
            return;
        }
        final NetworkModel model = waterfall.get(index);
        final Constants.AdType adType = request.adType;
        // Instances are looked up by the model's network name. With no adapter the instance is
        // skipped, not the whole request.
        final NetworkAdapter adapter = config.getAdapterPool().getAdapter(model.name);
        if (adapter == null) {
            fetchFrom(config, request, waterfall, index + 1, fetchFuture,
                    new FetchResult(RequestFailure.CONFIGURATION_ERROR, "No adapter for " + model.name));
            return;
        }
        adapter.start().addListener((Boolean started, Throwable error) -> {
            // A null or false start counts as not started. The start error itself is not passed
            // on.
            if (!Boolean.TRUE.equals(started) || !adapter.getConfiguredAdTypeCapabilities().contains(adType)) {
                fetchFrom(config, request, waterfall, index + 1, fetchFuture,
                        new FetchResult(RequestFailure.UNAVAILABLE, adapter.getMarketingName() + " cannot serve " + adType));
                return;
            }
            FetchOptions.Builder fetchOptions = FetchOptions.builder(model.name, adType);
            fetchOptions.networkInstanceId = model.instanceId;
            fetchOptions.placementId = String.valueOf(request.placementId);
            fetchOptions.bannerLayout = request.bannerLayout;
            DisplayOptions.Builder displayOptions = DisplayOptions.builder(adType);
            displayOptions.placementId = fetchOptions.placementId;
            displayOptions.networkModel = model;
            final DisplayAttempt attempt = new DisplayAttempt(adapter.fetch(fetchOptions.build()), adapter, displayOptions.build());
            FutureUtils.withTimeout(attempt.fetchFuture, ExecutorPool.getScheduledExecutor(), FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .addListener((FetchResult result, Throwable timeout) -> {
                        // A null result means the fetch timed out or failed without a result. It
                        // is reported as TIMEOUT, and the next instance is tried.
                        if (result == null || !result.isSuccess()) {
                            fetchFrom(config, request, waterfall, index + 1, fetchFuture, result != null ? result
                                    : new FetchResult(RequestFailure.TIMEOUT, model.name + " fetch timed out"));
                            return;
                        }
                        Object tracking = model.instanceData.get("tracking");
                        NetworkResult networkResult = new NetworkResult.Builder(attempt, result)
                                .setTrackingUrls(TrackingUrls.fromJson(tracking instanceof JSONObject ? (JSONObject) tracking : null))
                                .setPricingValue(model.pricingValue)
                                .setDemandSource(adapter.getMarketingName())
                                .setImpressionId(UUID.randomUUID().toString())
                                .build();
                        // Put before setResult, so the request's result listeners already find the
                        // fill. runAuction's listener depends on this to take it back out.
                        fills.put(request.placementId, new AdPlacement(request, networkResult));
                        request.setResult(networkResult);
                        fetchFuture.set(result);
                    }, ExecutorPool.getExecutor());
        }, ExecutorPool.getExecutor());
    }

    /**
     * For a placement that runs the exchange auction: its traditional instances run as a waterfall first; their
     * fill (or none) goes into the auction, whose networks are the programmatic instances and the marketplace. The
     * auction's result (a marketplace or PMN fill, or the waterfall's fill for TMN) is kept like a waterfall fill;
     * when the auction fails, the waterfall's fill is kept, and without one the request has no fill.
     */
    private void runAuction(final MediationConfig config, final MediationRequest request, final Placement placement,
                            final PlacementConfig auction, List<NetworkModel> models, final SettableFuture<FetchResult> fetchFuture) {
        List<NetworkModel> traditional = new ArrayList<>();
        final List<NetworkModel> bidders = new ArrayList<>();
        for (NetworkModel model : models) {
            (model.isProgrammatic() ? bidders : traditional).add(model);
        }
        // The marketplace is always the last bidder, added here rather than taken from the
        // configuration.
        bidders.add(new NetworkModel(Network.FYBERMARKETPLACE.getCanonicalName(), -1, NetworkModel.MediationType.FYBER_MARKET_PLACE,
                sdkConfig.appId, String.valueOf(request.placementId), Collections.emptyList(), Collections.emptyMap(), 0));
        // The waterfall's fill is the auction's TMN bid, not yet the request's: it leaves the fills at once.
        MediationRequest waterfallRequest = new MediationRequest(request.adType, request.placementId);
        waterfallRequest.bannerLayout = request.bannerLayout;
        waterfallRequest.addResultListener((NetworkResult tmnFill, Throwable noFill) -> {
            fills.remove(request.placementId);
            PlacementRequest placementRequest = new PlacementRequest(placement, request);
            AdRequest adRequest = new AdRequest(placementRequest, new PlacementRequestResult(tmnFill,
                    tmnFill == null ? Collections.<NetworkResult>emptyList() : Collections.singletonList(tmnFill)));
            MediateResponseParser parser = config.getMediateResponseParser();
            new AuctionRunner(auction, new Waterfall(bidders, request), placementRequest, new AppConfig(sdkConfig.appId, parser.exchangeUrl),
                    parser.parameters, config.getAdapterPool(), globalPauseSignal, auctionExecutor, contextRef)
                    .requestAuction(adRequest).addListener((NetworkResult result, Throwable error) -> {
                        // An auction result wins over the waterfall's fill. The waterfall's fill
                        // is used only when the auction returns none.
                        NetworkResult fill = result != null ? result : tmnFill;
                        if (fill == null) {
                            request.setNoResult(error);
                            fetchFuture.set(new FetchResult(RequestFailure.NO_FILL, String.valueOf(error)));
                            return;
                        }
                        fills.put(request.placementId, new AdPlacement(request, fill));
                        request.setResult(fill);
                        fetchFuture.set(fill.getFetchResult());
                    }, DIRECT);
        }, DIRECT);
        // The waterfall's own future is dropped. Its outcome reaches the auction only through
        // waterfallRequest's result listener.
        fetchFrom(config, waterfallRequest, traditional, 0, SettableFuture.<FetchResult>create(), FetchResult.NO_FILL);
    }

    private static boolean isReady(AdPlacement fill) {
        return fill.networkResult.getNetworkAdapter().isReady(fill.networkResult.getDisplayOptions());
    }

    /**
     * True when the placement of this ad type has a fill that can be shown now.
     */
    public boolean isAvailable(@NonNull Constants.AdType adType, int placementId) {
        AdPlacement fill = fills.get(placementId);
        // A placement id whose fill is of another ad type is not available.
        return fill != null && fill.info.adType == adType && isReady(fill);
    }

    /**
     * Shows the placement's fill, once, and returns its display. Without one the handler hears a show failure and
     * the display is null.
     */
    @Nullable
    public AdDisplay show(@NonNull final Constants.AdType adType, int placementId, @Nullable RewardedOptions rewardedOptions) {
        final AdPlacement fill = fills.get(placementId);
        // remove(key, value) succeeds only while this exact fill is still mapped. Of two
        // concurrent shows only one proceeds; the other gets NOT_READY. A newer fill that replaced
        // this one stays.
        boolean available = fill != null && fill.info.adType == adType && isReady(fill) && fills.remove(placementId, fill);
        // Tracked for every attempt; an attempt that fails carries no fill.
        MediationReporter.trackShowAttempt(adType, placementId, available ? fill : null);
        if (!available) {
            displayEvents.onDisplayResult(adType, placementId, DisplayResult.NOT_READY);
            return null;
        }
        final MediationRequest request = fill.request;
        request.rewardedOptions = rewardedOptions;
        fill.timestamp = System.currentTimeMillis();
        AdDisplay adDisplay = fill.networkResult.getNetworkAdapter().show(request, new MediationResult(), fill.networkResult.getDisplayOptions());
        // Counted before the handlers hear of it, so the impression data has this impression's depth.
        adDisplay.adDisplayedListener.addListener((Boolean displayed, Throwable error) -> {
            // Only a display that succeeds is counted and records the impression on the request.
            if (Boolean.TRUE.equals(displayed)) {
                mediateEndpointRequester.impressionsStore.addImpression(adType);
                request.setImpression(fill.networkResult);
            }
        }, DIRECT);
        // Sent after the adapter's show returns, so handlers receive the display whose listeners
        // they attach to.
        displayEvents.eventStream.sendEvent(new DisplayEvents.DisplayEvent(fill, adDisplay, request));
        return adDisplay;
    }
}
