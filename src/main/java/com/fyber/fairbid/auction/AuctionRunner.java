/*
 * Runs one server-side auction for a placement and turns its outcome into a single NetworkResult
 * future. requestAuction collects PMN network info from the waterfall and posts a JSON bid request
 * to the exchange endpoint. It blocks the calling thread until the response arrives or the
 * placement's auction timeout runs out. It then parses and validates the response and either
 * returns the local TMN result or starts a fetch on the winning network's adapter. The fetch and
 * its completion listener run on the shared executor behind the pause signal, and they complete
 * resultFuture later, while a watchdog fails it if the auction timeout expires first.
 * startTimeMillis is only set inside requestAuction, so the remaining-time helper is meaningful
 * only after that call has started.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.http.HttpClient;
import com.fyber.fairbid.http.HttpConnection;
import com.fyber.fairbid.http.request.JsonRequestBody;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.JsonUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.ads.cache.AdResponse;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.DisplayAttempt;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.pmn.PmnAd;
import com.fyber.fairbid.mediation.pmn.PmnEventReporter;
import com.fyber.fairbid.mediation.reporting.MediationReporter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.model.ad.AdMetadata;
import com.fyber.fairbid.sdk.ads.MarketplaceRequest;
import com.fyber.fairbid.sdk.ads.ProgrammaticResponse;
import com.fyber.fairbid.sdk.placements.AdRequest;
import com.fyber.fairbid.sdk.placements.AppConfig;
import com.fyber.fairbid.sdk.placements.PlacementConfig;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.Waterfall;
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.network.ResponseHeader;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an auction from the exchange and starts the fetch of the winning network.
 */
public final class AuctionRunner {

    /**
     * Looked up by network name to find adapters for PMN discovery, fallback fill reporting and
     * the winning fetch.
     */
    private final AdapterPool adapterPool;
    /**
     * Shared by the exchange HTTP task, both timeout wrappers, the pausable fetch task and the
     * future listeners, so all of that work lands on this one executor.
     */
    final ScheduledExecutorService executor;
    /**
     * Supplies the auction timeout that bounds the whole auction, measured from startTimeMillis.
     */
    private PlacementConfig placementConfig;
    /**
     * The placement's network models. They are searched by name to find the winner and walked in
     * order to collect PMN info and to find a ready fallback network.
     */
    private final Waterfall waterfall;
    /**
     * The one future handed back by requestAuction and completed from several places: the timeout
     * watchdog, the HTTP wait, validation, the TMN shortcut, the banner start wait and the fetch
     * listener. Several callers use the boolean from setException so that a timeout is tracked
     * only when their call took effect.
     */
    SettableFuture<NetworkResult> resultFuture = SettableFuture.create();

    /**
     * Handed, with the executor, to the PausableRunnable that startNetworkRequest creates for the
     * network fetch.
     */
    private final PauseSignal pauseSignal;

    /**
     * When true, the AdMetadata attached to a marketplace AdResponse is built from the sandbox
     * builder. The HTTP body is captured before toSandbox is called.
     */
    private final boolean sandbox;
    /**
     * Source of the placement id, ad type and ad unit id used in the request, logs, fetch and
     * display options.
     */
    final PlacementRequest request;
    private final AppConfig appConfig;
    /**
     * Forwarded unchanged to the auction request builder.
     */
    private final Map<String, Object> extraParams;
    /**
     * Given to the auction request builder through withContext before the device, app, user and
     * privacy params are added.
     */
    private ContextReference contextReference;

    /**
     * Created with the placement id and ad type so that every log line of this auction can be tied
     * to its placement.
     */
    final AuctionLogger logger;

    /**
     * Zero until requestAuction stores the wall-clock start. Each remaining-time computation is
     * measured from it.
     */
    private long startTimeMillis;

    /**
     * Same as the full constructor with sandbox set to false.
     */
    public AuctionRunner(@NonNull final PlacementConfig placementConfig,
                         Waterfall waterfall,
                         PlacementRequest request,
                         AppConfig appConfig,
                         Map<String, Object> extraParams,
                         AdapterPool adapterPool,
                         PauseSignal pauseSignal, ScheduledExecutorService executor, ContextReference contextReference) {
        this(false, placementConfig, waterfall, request, appConfig, extraParams, adapterPool, pauseSignal, executor, contextReference);
    }

    /**
     * Only stores its arguments, except for the logger. Building the logger reads
     * request.placementId and request.adType, so request must not be null.
     */
    public AuctionRunner(boolean sandbox,
                         @NonNull final PlacementConfig placementConfig,
                         Waterfall waterfall,
                         PlacementRequest request,
                         AppConfig appConfig,
                         Map<String, Object> extraParams,
                         AdapterPool adapterPool,
                         PauseSignal pauseSignal,
                         ScheduledExecutorService executor, ContextReference contextReference) {
        this.sandbox = sandbox;

        this.placementConfig = placementConfig;
        this.waterfall = waterfall;

        this.request = request;
        this.appConfig = appConfig;
        this.extraParams = extraParams;

        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextReference = contextReference;
        logger = new AuctionLogger(request.placementId, request.adType, this);
    }

    /**
     * Budget left from the configured auction timeout. For example, with a 5000 ms timeout started
     * at T and called at T+1200 it returns 3800. Once the budget is spent it is zero or negative,
     * and that value is passed straight to the timed waits.
     */
    private long getRemainingTimeoutMillis() {
        return startTimeMillis + placementConfig.getAuctionTimeoutMillis() - System.currentTimeMillis();
    }

    /**
     * Display options carry the request's ad type and placement id plus the given model. They are
     * used both for readiness checks in runPmnFallback and for the fetch in the marketplace path.
     */
    private DisplayOptions buildDisplayOptions(NetworkModel model) {
        DisplayOptions.Builder displayOptionsBuilder = DisplayOptions.builder(request.adType);
        displayOptionsBuilder.placementId = request.placementId;
        displayOptionsBuilder.networkModel = model;
        return displayOptionsBuilder.build();
    }

    @NonNull
    private NetworkModel buildMarketplaceModel(double pricingValue) {
        return new NetworkModel(Network.FYBERMARKETPLACE.getCanonicalName(),
                -1,
                NetworkModel.MediationType.FYBER_MARKET_PLACE,
                appConfig.appId,
                request.placementId,
                Collections.emptyList(),
                Collections.emptyMap(),
                pricingValue);
    }

    @Nullable
    private NetworkModel findNetworkModel(String networkName) {
        final int size = waterfall.networkModels.size();
        for (int i = 0; i < size; i++) {
            NetworkModel networkModel = waterfall.networkModels.get(i);
            if (networkName.equals(networkModel.name)) {
                return networkModel;
            }
        }

        return null;
    }

    /**
     * Starts the winning network's fetch and completes resultFuture with a NetworkResult built
     * from the attempt and the parsed auction response. demandSource is copied into that result
     * unchanged. Nothing is returned, so callers observe the outcome only through resultFuture.
     */
    private void startNetworkRequest(@NonNull final NetworkAdapter adapter,
                                     final NetworkModel networkModel,
                                     @NonNull final FetchOptions fetchOptions,
                                     final DisplayOptions displayOptions,
                                     final AdRequest adRequest,
                                     final AuctionResponse response,
                                     final @Nullable String demandSource) {

        logger.log("startNetworkRequest called for adapter: " + adapter.getCanonicalName() + "[" + fetchOptions.getAdType() + "]");

        // run() hands the task to the pause machinery on the executor. The body of runTask may
        // execute later, after requestAuction has already returned resultFuture.
        new PausableRunnable(pauseSignal, executor) {
            @Override
            public final void runTask() {
                logger.log("startNetworkRequest calling adapter start: " + adapter.getCanonicalName()
                        + "[" + fetchOptions.getAdType() + "] fo = " + fetchOptions);

                // Banner adapters must finish starting before they can fetch. If the start fails
                // or takes longer than seven seconds, awaitAdapterStart fails resultFuture and no
                // fetch is made.
                if (request.adType == Constants.AdType.BANNER) {
                    // in case of a banner, start the adapter
                    SettableFuture<Boolean> future = adapter.start();
                    if (!awaitAdapterStart(adapter, future)) {
                        return;
                    }
                }

                // The adapter's own fetch future. The DisplayAttempt keeps this one, not the
                // timeout wrapper, so later checks see whether the network itself has finished.
                SettableFuture<FetchResult> fetchFuture = adapter.fetch(fetchOptions);

                // wrap the fetch in a separate "immortal" future that completes after the network's fetch timeout
                SettableFuture<FetchResult> immortalFetchFuture = FutureUtils.withTimeout(fetchFuture, executor,
                        networkModel.fetchTimeoutMillis,
                        TimeUnit.MILLISECONDS);

                // The listener runs on the executor once the wrapper completes. It receives either
                // a FetchResult or a throwable, for instance when the network's fetch timeout
                // elapses first.
                immortalFetchFuture.addListener(
                        new SettableFuture.Listener<FetchResult>() {
                            @Override
                            public final void onComplete(FetchResult fetchResult, Throwable throwable) {

                                // The attempt bundles the original fetch future, the adapter and
                                // the display options. The resolution logic below reads only from
                                // the attempt.
                                final DisplayAttempt displayAttempt = new DisplayAttempt(fetchFuture,
                                        adapter, displayOptions);

                                // check if new future (immortalFetchFuture) was timed out
                                if (fetchResult != null) {
                                    // done means only failure or success, cancellation didn't happen here
                                    logger.log("immortalFetchFuture is done! for network: " + networkModel);
                                    if (fetchResult.isSuccess()) {
                                        logger.log("immortalFetchFuture success! for network: " + networkModel);
                                    } else {
                                        logger.log("immortalFetchFuture failed! for network: " + networkModel);
                                    }
                                } else {
                                    // means exception happened
                                    logger.log("There was an error while fetching \"%s\" with fo=%s. Error - %s",
                                            networkModel, fetchOptions, throwable.getMessage());
                                    // The message of the throwable's cause is kept as the
                                    // attempt's error. Marking the attempt failed makes the
                                    // resolution step report SKIPPED.
                                    String msg = throwable.getCause().getMessage();
                                    displayAttempt.failed = true;
                                    displayAttempt.errorMessage = msg;
                                }

                                // Only a successful PMN fetch records the network name and fetch
                                // options on the ad request. Marketplace wins and failed PMN
                                // fetches leave them untouched.
                                if (adapter instanceof PMNNetworkAdapter && fetchResult != null && fetchResult.isSuccess()) {
                                    //If it got to this point, it's a successful pmnFill
                                    adRequest.pmnNetworkName = networkModel.name;
                                    adRequest.pmnFetchOptions = fetchOptions;
                                }

                                // resolve the final result of the attempt
                                FetchResult attemptResult;
                                // Cases are checked in order. A failed attempt becomes SKIPPED
                                // with its message, and that takes precedence even if the original
                                // fetch is still pending. An unfinished fetch uses the adapter's
                                // last fetch failure, or TIMEOUT "Display timed out" when there is
                                // none. A finished fetch is read directly, and any exception is
                                // mapped to UNKNOWN.
                                if (displayAttempt.failed) {
                                    attemptResult = new FetchResult(RequestFailure.SKIPPED, displayAttempt.errorMessage);
                                } else if (!displayAttempt.fetchFuture.isDone()) {
                                    FetchFailure lastFetchFailure = displayAttempt.adapter.getLastFetchFailure(displayAttempt.displayOptions);
                                    FetchFailure failure = lastFetchFailure == null
                                            ? new FetchFailure(RequestFailure.TIMEOUT, "Display timed out") : lastFetchFailure;
                                    attemptResult = new FetchResult(failure);
                                } else {
                                    try {
                                        attemptResult = displayAttempt.fetchFuture.get();
                                    } catch (Exception e) {
                                        attemptResult = new FetchResult(RequestFailure.UNKNOWN, e.getMessage());
                                    }
                                }

                                // Automation log only. The fill is labelled marketplace when the
                                // display model's name equals the marketplace canonical name, and
                                // PMN otherwise.
                                if (attemptResult != null && attemptResult.isSuccess()) {
                                    Logger.automation("Auction finished with a "
                                            + (Network.FYBERMARKETPLACE.getCanonicalName().equals(displayAttempt.displayOptions.networkModel.name)
                                            ? "Fyber Marketplace" : "PMN")
                                            + " fill for " + displayAttempt.displayOptions.getAdType());
                                }

                                // The result is set whether the attempt succeeded or failed, since
                                // success or failure is carried inside the NetworkResult. Tracking
                                // URLs, price, impression id and creative metadata all come from
                                // the parsed auction response.
                                AuctionRunner.this.resultFuture.set(new NetworkResult.Builder(displayAttempt, attemptResult)
                                        .setTrackingUrls(response.trackingUrls)
                                        .setPricingValue(response.pricingValue)
                                        .setDemandSource(demandSource)
                                        .setImpressionId(response.impressionId)
                                        .setAdvertiserDomain(response.advertiserDomain)
                                        .setCreativeId(response.creativeId)
                                        .setCampaignId(response.campaignId)
                                        .build());

                                // The success or failure wording comes from the attempt's failed
                                // flag, not from attemptResult.
                                logger.log("setAuctionResult finished: %s  - ct: [%s] %s",
                                        displayAttempt.adapter.getCanonicalName(), displayAttempt.displayOptions.getAdType(), !displayAttempt.failed ? "success" : "failed: " + displayAttempt.errorMessage);
                            }
                        }, executor);
            }
        }.run();
    }

    /**
     * Reports a discarded PMN fill.
     * The marketplace adapter is checked first; if it is ready, the fill is reported as discarded by it.
     * Otherwise the waterfall networks are checked, and the first ready one that takes part in PMN is reported.
     *
     * @param pmnAdResponse the PMN ad of the auction response, or null
     */
    private void runPmnFallback(PmnAd pmnAdResponse) {
        // When there is no marketplace adapter, nothing is reported at all, including the
        // waterfall scan below.
        NetworkAdapter adapter = adapterPool.getAdapter(Network.FYBERMARKETPLACE.getCanonicalName());
        //Only checked when the marketplace adapter exists
        if (adapter != null) {
            // Readiness is checked against a synthetic zero-priced marketplace model. If the
            // marketplace adapter is ready, it takes the discarded-fill report and the waterfall
            // is not scanned.
            if (adapter.isReady(buildDisplayOptions(buildMarketplaceModel(0.0)))) {
                MediationReporter.getInstance().trackFillDiscarded(Network.FYBERMARKETPLACE.getCanonicalName(), pmnAdResponse);
                return;
            }
            //If the marketplace adapter is not ready, check all networks under the waterfall
            //and check if any of them support PMN and is ready
            for (NetworkModel networkModel : waterfall.networkModels) {
                // Only PMN adapters are checked; the others (the marketplace in the auction's
                // waterfall among them) are skipped.
                NetworkAdapter waterfallAdapter = adapterPool.getAdapter(networkModel.name);
                // Any adapter that is not a PMNNetworkAdapter, including a missing one, becomes
                // null and fails the first condition below.
                PMNNetworkAdapter pmnNetworkAdapter = waterfallAdapter instanceof PMNNetworkAdapter ? (PMNNetworkAdapter) waterfallAdapter : null;
                // All three conditions must hold: a PMN adapter, ready for this model's display
                // options, and a model that is programmatic. The first match in waterfall order is
                // reported, and if none match nothing is reported.
                if (pmnNetworkAdapter != null &&
                        pmnNetworkAdapter.isReady(buildDisplayOptions(networkModel)) &&
                        networkModel.isProgrammatic()) {
                    MediationReporter.getInstance().trackFillDiscarded(networkModel.name, pmnAdResponse);
                    return;
                }
            }
        }
    }

    /**
     * get network model and return its display name.
     * @param adapterName
     * @return network display name
     */
    private String getNetworkDisplayName(String adapterName) {
        // Matches the name without regard to case and returns the model's instanceId, not its
        // name. The result is used only as the display name in PMN parse-failure reports.
        for (NetworkModel networkModel : waterfall.networkModels) {
            if (networkModel.name.equalsIgnoreCase(adapterName)) {
                return networkModel.instanceId;
            }
        }
        // Fallback label used when no waterfall model matches the adapter name.
        return "UNKNOWN";
    }

    /**
     * Requests an auction from the exchange, processes the returned bid and starts the fetch
     * of the winning network.
     *
     * @return a SettableFuture to track the ad request.
     */
    public final SettableFuture<NetworkResult> requestAuction(@NonNull final AdRequest adRequest) {
        // The whole exchange exchange happens on the calling thread up to the point where the
        // fetch is handed to the executor.
        logger.log("go");

        // Must be set first, because every remaining-time computation below is measured from this
        // moment.
        startTimeMillis = System.currentTimeMillis();
        final MediationRequest mediationRequest = adRequest.mediationRequest;
        // Computed right after the start time is set, so it is almost the full configured auction
        // timeout.
        final long realTimeoutMillis = getRemainingTimeoutMillis();
        logger.log("setting timeout for %d millis", realTimeoutMillis);

        // Watchdog: the wrapper completes with a throwable if resultFuture is still unset when the
        // budget runs out. Its listener then fails resultFuture with a TimeoutException.
        FutureUtils.withTimeout(resultFuture,
                executor, realTimeoutMillis,
                TimeUnit.MILLISECONDS)
                .addListener(new SettableFuture.Listener<NetworkResult>() {
                    @Override
                    public final void onComplete(NetworkResult ignored, Throwable throwable) {
                        if (throwable != null) {
                            // The timeout is tracked only when this setException took effect, so
                            // an auction that already has a result or failure is not reported as
                            // timed out.
                            if (resultFuture.setException(new TimeoutException("Auction timeout - " + throwable))) {
                                MediationReporter.getInstance().trackAuctionTimeout(null, mediationRequest);
                            }
                        }
                    }
                }, executor);

        // search waterfall for PMN adapters and add their network info to the list
        final List<PMNNetworkInfo> pmnNetworkInfos = new ArrayList<>();
        // Models without an adapter in the pool are skipped silently. PMN adapters contribute
        // their info when it is not null, and every other adapter gets a log line.
        for (NetworkModel networkModel : waterfall.networkModels) {
            final NetworkAdapter adapter = adapterPool.getAdapter(networkModel.name);

            if (adapter == null) {
                continue;
            }

            if (adapter instanceof PMNNetworkAdapter) {
                final PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) adapter;
                final PMNNetworkInfo pmnNetworkInfo = pmnAdapter.getPMNNetworkInfo(networkModel, request.adType);
                if (pmnNetworkInfo != null) {
                    pmnNetworkInfos.add(pmnNetworkInfo);
                }
                continue;
            }

            // Reached for every waterfall adapter that is not a PMNNetworkAdapter.
            logger.log("NetworkModel[ " + networkModel.name + "] is defined as PMN, but does not support it!");
        }

        // build auction request
        final AuctionRequestBuilder auctionRequestBuilder = AuctionRequestBuilder.create()
                .withContext(contextReference)
                .addDeviceParams()
                .addAppParams()
                .addUserParams()
                .addPrivacyParams()
                .withPlacement(request.adUnitId, appConfig.appId)
                .withAdRequest(adRequest, waterfall.networkModels, extraParams, pmnNetworkInfos);

        // The body is captured from the non-sandbox builder before toSandbox is called. The
        // sandbox variant only feeds the metadata attached to a marketplace AdResponse.
        final JsonRequestBody auctionRequest = new JsonRequestBody(auctionRequestBuilder.requestBody);
        final AuctionRequestBuilder metadataRequest = sandbox ? auctionRequestBuilder.toSandbox() : auctionRequestBuilder;

        // a system property may override the exchange endpoint, otherwise the configured one is used
        String exchangeEndpoint = System.getProperty("fairbid.exchange.endpoint");
        // An empty or missing system property falls back to the exchange URL from the app config.
        exchangeEndpoint = TextUtils.isEmpty(exchangeEndpoint) ? appConfig.exchangeUrl : exchangeEndpoint;

        // perform auction server request
        SettableFuture<AuctionHttpResponse> auctionFuture = SettableFuture.create();
        // The handler completes auctionFuture. It also keeps statusCode and error, which the
        // failure branches below read to classify what went wrong.
        AuctionRequestResponseHandler httpTaskListener = new AuctionRequestResponseHandler(auctionFuture);

        Logger.debug("Requesting " + request.adType.toString().toLowerCase(Locale.ENGLISH) + " from Fyber Marketplace - " + exchangeEndpoint);
        final Map<String, Object> requestEventParams = new HashMap<>();
        // The request event carries the mediation request params and a PmnAd derived from the
        // placement's ad type.
        requestEventParams.putAll(MediationReporter.mediationRequestParams(adRequest.mediationRequest));
        final PmnAd pmnRequest = MediationReporter.fromAdType(adRequest.placementRequest.adType);
        MediationReporter.getInstance().sendEvent(EventType.FAIRBID_AUCTION_REQUEST, requestEventParams, pmnRequest);

        final HttpClient.RequestBuilder<JSONObject> exchangeRequestBuilder = HttpClient.newRequest(exchangeEndpoint);
        // Routing the response through the handler is what completes auctionFuture. Without it the
        // wait below would always run into the timeout.
        exchangeRequestBuilder.responseHandler = httpTaskListener;
        final HttpConnection<JSONObject> exchangeHttpTask = exchangeRequestBuilder
                .setBody(auctionRequest)
                .build();
        // The HTTP call runs on the executor, while this thread waits on auctionFuture.
        executor.submit(exchangeHttpTask);

        // block until the http request is done or a timeout occurs
        AuctionHttpResponse auctionResponse = null;
        try {
            // Waits only for what is left of the budget after building the request. For example,
            // if 300 ms of a 5000 ms timeout were spent, the wait is at most 4700 ms.
            auctionResponse = auctionFuture.get(getRemainingTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The parse failure tagged "tta" is always recorded. The timeout itself is tracked
            // only if this call is the one that failed resultFuture, because the watchdog may
            // already have done it.
            logger.log("Auction request timed out");
            MediationReporter.getInstance().trackAuctionParseFailure(httpTaskListener, "tta", adRequest.mediationRequest);
            if (resultFuture.setException(e)) {
                MediationReporter.getInstance().trackAuctionTimeout(httpTaskListener, adRequest.mediationRequest);
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.log("Auction - exception performing the request %s", e.getLocalizedMessage());
            // Every interrupt or execution failure is first recorded as a parse failure tagged
            // "exception", before it is classified below.
            MediationReporter.getInstance().trackAuctionParseFailure(httpTaskListener, "exception", adRequest.mediationRequest);
            // A 204 status is logged as a no-fill for automation, but it still fails resultFuture
            // like any other exception.
            boolean isNoFill = httpTaskListener.statusCode == HttpURLConnection.HTTP_NO_CONTENT;
            if (isNoFill) {
                Logger.automation("Auction finished with no fill for " + adRequest.placementRequest.adType);
            }
            if (resultFuture.setException(e)) {
                // A socket timeout is recognised two causes deep in the exception. Only then is
                // the failure reported as an auction timeout instead of a server error.
                boolean isCausedByTimeout = e.getCause() != null &&
                        e.getCause().getCause() instanceof SocketTimeoutException;

                // Otherwise a server-error event is sent only when the status is outside 200 to
                // 299 or the handler recorded an error. For example, a 500 status sends it, while
                // a 200 with no error does not.
                if (isCausedByTimeout) {
                    MediationReporter.getInstance().trackAuctionTimeout(httpTaskListener, adRequest.mediationRequest);
                } else if (!(httpTaskListener.statusCode >= 200 && httpTaskListener.statusCode < 300
                        && httpTaskListener.error == null)) {
                    final PmnAd serverErrorAd = MediationReporter.fromHttpListener(httpTaskListener);
                    final Map<String, Object> serverErrorParams = new HashMap<>();
                    serverErrorParams.put("status_code", httpTaskListener.statusCode);
                    serverErrorParams.putAll(MediationReporter.mediationRequestParams(adRequest.mediationRequest));
                    MediationReporter.getInstance().sendEvent(EventType.FAIRBID_AUCTION_SERVER_ERROR, serverErrorParams, serverErrorAd);
                }
            }
        }
        // Reached after each caught exception, and also if the future yielded null. A
        // JSONException recorded by the handler adds a "parse" failure. The fallback report then
        // runs without a PMN ad, and resultFuture is returned as it stands.
        if (auctionResponse == null) {
            if (httpTaskListener.error instanceof JSONException) {
                MediationReporter.getInstance().trackAuctionParseFailure(httpTaskListener, "parse", adRequest.mediationRequest);
            }
            runPmnFallback(null);
            return resultFuture;
        }

        final AuctionResponse parseResult;
        try {
            logger.log("Request success - returned response - %s", auctionResponse.body.toString());

            // PMN descriptor built from the response headers and body. It feeds the fallback
            // report and, in the PMN path, the request id, placement id and failure reports.
            final PmnAd pmnAd = MediationReporter.fromResponse(auctionResponse.headers, auctionResponse.body.toString());
            // The discarded-fill check runs for every response that arrives, before its content is
            // parsed or validated.
            runPmnFallback(pmnAd);
            final JSONObject jsonResponse = auctionResponse.body;
            final Map<String, String> responseHeaders = auctionResponse.headers;
            // The ad type is read from the response headers. fromValue gives null when no constant
            // matches, and that is the case the numeric branch below handles.
            final int jsonResponseReturnedAdType = AuctionBid.parseAdType(responseHeaders);
            final ReturnedAdType returnedAdType = ReturnedAdType.fromValue(jsonResponseReturnedAdType);

            // parse the response
            final NetworkModel.MediationType responseType;
            // Mapping: the PMN constant becomes programmatic mediation, any other known constant
            // becomes marketplace, the unmatched value 14 becomes traditional mediation, and
            // anything else becomes null. Validation rejects a null type.
            if (returnedAdType != null) {
                if (returnedAdType == ReturnedAdType.RETURNED_ADTYPE_PMN) {
                    responseType = NetworkModel.MediationType.PROGRAMMATIC_MEDIATION;
                } else {
                    responseType = NetworkModel.MediationType.FYBER_MARKET_PLACE;
                }
            } else if (jsonResponseReturnedAdType == 14) {
                responseType = NetworkModel.MediationType.TRADITIONAL_MEDIATION;
            } else {
                responseType = null;
            }

            final TrackingUrls trackingUrls;
            if (responseType == NetworkModel.MediationType.FYBER_MARKET_PLACE) {
                // marketplace fills only take the completion url from the response
                final String completionUrl = TrackingUrls.fromJson(jsonResponse).completionUrl;
                // Impression and click URLs come from the shared EMPTY instance. The result is
                // still a new object, so the identity check against EMPTY later is false for
                // marketplace responses.
                trackingUrls = new TrackingUrls(TrackingUrls.EMPTY.impressionUrl, TrackingUrls.EMPTY.clickUrl, completionUrl);
            } else {
                trackingUrls = TrackingUrls.fromJson(jsonResponse);
            }

            // The session id header is passed into each AuctionResponse constructor that this
            // method calls with arguments.
            final String sessionId = responseHeaders.get(ResponseHeader.SESSION_ID.key);
            // pricing_value defaults to 0.0 when the key is absent.
            final double responsePricingValue = JsonUtils.optObject(jsonResponse, "auction").optDouble("pricing_value", 0.0);
            // A TMN response carries only the session id, type, tracking URLs and price. It has no
            // markup, auction, ad or fallback data.
            if (responseType == NetworkModel.MediationType.TRADITIONAL_MEDIATION) {
                parseResult = new AuctionResponse(sessionId, NetworkModel.MediationType.TRADITIONAL_MEDIATION, trackingUrls, responsePricingValue);
            } else {
                // "ad" is only tested for presence, while "auction" is kept as an object that may
                // be null. Validation decides what each missing piece means.
                final boolean hasAd = jsonResponse.has("ad");
                final JSONObject auctionJson = jsonResponse.optJSONObject("auction");
                final JSONObject fallbackJson = jsonResponse.optJSONObject("mediation_fallback");
                final TrackingUrls fallbackTrackingUrls;
                if (fallbackJson != null) {
                    // Fallback tracking URLs exist only when the response has a
                    // "mediation_fallback" object. Later they are stamped onto the ad request.
                    fallbackTrackingUrls = TrackingUrls.fromJson(fallbackJson);
                } else {
                    fallbackTrackingUrls = null;
                }
                // Markup is null when it is missing. Validation turns a null markup into a
                // JSONException, so it ends in the parse-failure path instead of a plain failure.
                final String responseMarkup = JsonUtils.optObject(jsonResponse, "ad").optString("markup", null);
                if (responseType == NetworkModel.MediationType.FYBER_MARKET_PLACE) {
                    // Marketplace creative metadata comes from the response headers, and any of
                    // these values may be null.
                    final String advertiserDomain = responseHeaders.get(ResponseHeader.AD_DOMAIN.key);
                    final String creativeId = responseHeaders.get(ResponseHeader.CREATIVE_ID.key);
                    final String campaignId = responseHeaders.get(ResponseHeader.CAMPAIGN_ID.key);
                    final String adNetwork = responseHeaders.get(ResponseHeader.AD_NETWORK.key);
                    parseResult = new AuctionResponse(sessionId, NetworkModel.MediationType.FYBER_MARKET_PLACE, trackingUrls,
                            advertiserDomain, creativeId, campaignId, adNetwork, responsePricingValue, hasAd, auctionJson,
                            returnedAdType, fallbackTrackingUrls, responseMarkup);
                } else if (responseType == NetworkModel.MediationType.PROGRAMMATIC_MEDIATION) {
                    // The "pmn" object is passed through here. validateParseResult throws when a
                    // programmatic response has none.
                    final JSONObject pmnJson = JsonUtils.optObject(jsonResponse, "pmn");
                    parseResult = new AuctionResponse(sessionId, NetworkModel.MediationType.PROGRAMMATIC_MEDIATION, trackingUrls,
                            pmnJson, responsePricingValue, hasAd, auctionJson, returnedAdType, fallbackTrackingUrls,
                            responseMarkup);
                } else {
                    // The no-argument AuctionResponse covers a type that matched neither
                    // marketplace nor programmatic. What happens next is left to validation.
                    parseResult = new AuctionResponse();
                }
            }

            // Soft validation failures fail resultFuture with the message and do not record a
            // parse failure. A JSONException thrown by validation goes to the outer catch instead.
            final AuctionResponse.ValidationResult validationResult = validateParseResult(parseResult);
            if (!validationResult.isValid) {
                resultFuture.setException(new Exception(validationResult.errorMessage));
                return resultFuture;
            }

            // This is an identity comparison with the shared EMPTY instance. Only tracking URLs
            // that are that exact object are skipped in the automation log.
            final boolean hasDefaultTrackingUrls = TrackingUrls.EMPTY == parseResult.trackingUrls;

            if (!hasDefaultTrackingUrls) {
                final TrackingUrls responseTrackingUrls = parseResult.trackingUrls;
                com.fyber.fairbid.internal.Logger
                        .automation("[" + adRequest.placementRequest.adType.name() + "]"
                                + " Tracking URLs: impression=" + responseTrackingUrls.impressionUrl
                                + " click=" + responseTrackingUrls.clickUrl
                                + " completion=" + responseTrackingUrls.completionUrl);
            }

            // A TMN answer means the locally mediated result is used instead of starting any
            // auction fetch.
            final boolean fallbackToTmn = parseResult.networkType == NetworkModel.MediationType.TRADITIONAL_MEDIATION;

            if (fallbackToTmn) {
                // With a local TMN fill, its tracking URLs and impression id are overwritten from
                // the auction, and its existing networkResult completes resultFuture at once.
                if (adRequest.hasTmnFill()) {
                    adRequest.setTrackingUrls(parseResult.trackingUrls);
                    adRequest.setImpressionId(parseResult.impressionId);

                    com.fyber.fairbid.internal.Logger.automation("Auction finished with a TMN fill for " + adRequest.placementRequest.adType);

                    resultFuture.set(adRequest.networkResult);
                    return resultFuture;
                } else {
                    // A TMN answer without a local fill is treated as a failure, because no
                    // network fetch is attempted in this case.
                    resultFuture.setException(new Exception("Auction replied with a TMN fill but there is no local TMN fill"));
                    return resultFuture;
                }
            } else if (parseResult.fallbackTrackingUrls != null) {
                // apply the mediation fallback tracking urls
                adRequest.setTrackingUrls(parseResult.fallbackTrackingUrls);
                // Fallback URLs are stamped onto the ad request, but processing continues so that
                // the auction winner is still fetched.
                adRequest.setImpressionId(parseResult.impressionId);
            }

            final ReturnedAdType returnedAdTypeFromExchange = parseResult.returnedAdType;
            // Anything other than the PMN type takes the marketplace path. A TMN answer has
            // already returned above.
            if (returnedAdTypeFromExchange != ReturnedAdType.RETURNED_ADTYPE_PMN) {

                final JSONObject jsonAuction = parseResult.auction;
                final double pricingValue = parseResult.pricingValue;
                final String markup = parseResult.markup;

                // The returned ad type is converted to the other enum by constant name, so
                // Enum.valueOf throws if that name is absent there. The metadata is built from the
                // sandbox-aware builder and the endpoint actually used.
                final AdResponse adResponse = new AdResponse(jsonAuction, pricingValue, markup, com.fyber.inneractive.sdk.k.a.valueOf(returnedAdTypeFromExchange.name()),
                        auctionResponse.headers, new AdMetadata(metadataRequest, exchangeEndpoint), parseResult.impressionId);

                // The winning network must be in the waterfall; otherwise the auction fails.
                final NetworkModel model = findNetworkModel(adResponse.networkName);
                // The winner comes from the ad response's networkName and must match a waterfall
                // model exactly by name.
                if (model == null) {
                    resultFuture.setException(new Exception("The winning network " + adResponse.networkName + " is not in the waterfall"));
                    return resultFuture;
                }

                // The adapter is looked up by the model's name. If it is missing, the auction
                // fails with "Exchange adapter is missing".
                final NetworkAdapter adapter = adapterPool.getAdapter(model.name);
                if (adapter != null) {
                    final FetchOptions.Builder fetchOptionsBuilder =
                            FetchOptions.builder(model.name, request.adType);
                    fetchOptionsBuilder.networkInstanceId = model.instanceId;
                    // Flags the fetch as an auction fill and attaches the parsed ad response for
                    // the adapter to load.
                    fetchOptionsBuilder.isAuctionFill = true;
                    fetchOptionsBuilder.adResponse = adResponse;
                    fetchOptionsBuilder.placementId = request.placementId;

                    // Only the marketplace adapter also receives a MarketplaceRequest built from
                    // the waterfall's mediation request and the ad request.
                    if (adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                        fetchOptionsBuilder.marketplaceRequest = new MarketplaceRequest(waterfall.mediationRequest, adRequest);
                    }

                    final FetchOptions fetchOptions = fetchOptionsBuilder.build();

                    DisplayOptions options = buildDisplayOptions(model);

                    logger.log("processExchangeResponse [" + options.getAdType() + "]");

                    // The demand source comes from the parsed response, while the PMN path below
                    // builds its own.
                    startNetworkRequest(adapter, model, fetchOptions, options, adRequest, parseResult, parseResult.demandSource);
                } else {
                    resultFuture.setException(new Exception("Exchange adapter is missing"));
                }
            } else {
                try {
                    final JSONObject pmnObject = parseResult.pmn;
                    final String markup = parseResult.markup;
                    final double pricingValue = parseResult.pricingValue;

                    // Built from the parsed pmn object, markup and price. The remaining ids are
                    // copied from the PMN descriptor parsed from the headers.
                    final ProgrammaticResponse programmaticResponse = new ProgrammaticResponse();
                    // getString throws when pmn_id is missing. The inner catch reports that as a
                    // PMN parse failure and rethrows it.
                    programmaticResponse.pmnId = pmnObject.getString("pmn_id");
                    programmaticResponse.markup = markup;
                    programmaticResponse.pricingValue = pricingValue;
                    programmaticResponse.requestId = pmnAd.a();
                    programmaticResponse.placementId = pmnAd.getPlacementId();
                    programmaticResponse.returnedAdType = pmnAd.h_3;

                    logger.log("processProgrammaticResponse called for : ["
                            + programmaticResponse + "]");
                    // The pmn_id is used directly as the adapter pool key.
                    final String networkName = programmaticResponse.pmnId;
                    final NetworkAdapter adapter = adapterPool.getAdapter(networkName);

                    if (adapter instanceof PMNNetworkAdapter) {
                        // The model is found by the adapter's canonical name, not by pmn_id, so
                        // the two must lead to the same waterfall entry.
                        final NetworkModel networkModel = findNetworkModel(adapter.getCanonicalName());
                        if (networkModel == null) {
                            PmnEventReporter.reportParseFailed(pmnAd, getNetworkDisplayName(pmnAd.getNetworkName()), "Pmn Network model is null");
                            logger.log("There was an issue retrieving the proper network configuration from the waterfall");
                            resultFuture.setException(new Exception("There was an issue retrieving the proper network configuration from the waterfall"));
                            return resultFuture;
                        }
                        final PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) adapter;
                        final PMNNetworkInfo pmnNetworkInfo = pmnAdapter.getPMNNetworkInfo(networkModel, request.adType);
                        // The token is optional. Missing network info is reported, but the fetch
                        // still goes ahead without a token.
                        if (pmnNetworkInfo != null) {
                            programmaticResponse.token = pmnNetworkInfo.token;
                        } else {
                            PmnEventReporter.reportParseFailed(pmnAd, getNetworkDisplayName(pmnAd.getNetworkName()), "Pmn Network info is null");
                        }

                        final FetchOptions.Builder fetchOptionsBuilder =
                                FetchOptions.builder(networkModel.name, request.adType);
                        fetchOptionsBuilder.networkInstanceId = networkModel.instanceId;
                        fetchOptionsBuilder.isAuctionFill = true;
                        fetchOptionsBuilder.programmaticResponse = programmaticResponse;
                        fetchOptionsBuilder.placementId = request.placementId;

                        final FetchOptions fetchOptions = fetchOptionsBuilder.build();

                        // Same options that buildDisplayOptions would build for this model, here
                        // assembled inline.
                        final DisplayOptions.Builder optionsBuilder = DisplayOptions.builder(request.adType);
                        optionsBuilder.placementId = request.placementId;
                        optionsBuilder.networkModel = networkModel;
                        final DisplayOptions options = optionsBuilder.build();

                        //report fill success after validation and before sending it over to ad networks
                        PmnEventReporter.reportFillAfterValidation(programmaticResponse, pmnAd);

                        logger.log("processExchangeAdResponseProgrammatic success for network: "
                                + networkName + " [" + options.getAdType() + "]");

                        // The demand source is the adapter's marketing name followed by " bidder".
                        startNetworkRequest(adapter, networkModel, fetchOptions, options, adRequest,
                                                        parseResult, adapter.getMarketingName() + " bidder");

                    } else {
                        // Any adapter that is not a PMN adapter, including a missing one, fails
                        // the auction after a PMN parse-failure report.
                        String msg = "processExchangeAdResponseProgrammatic cannot find PMN adapter for " + networkName;
                        PmnEventReporter.reportParseFailed(pmnAd, getNetworkDisplayName(pmnAd.getNetworkName()), "Adapter is not instance of PMNNetworkAdapter");
                        logger.log(msg);
                        resultFuture.setException(new Exception(msg));
                    }
                } catch (JSONException e) {
                    // report the PMN parse failure, then handle it like any other parse error
                    PmnEventReporter.reportParseFailed(pmnAd, getNetworkDisplayName(pmnAd.getNetworkName()), e.getMessage());
                    // Rethrowing sends the error to the outer catch. A PMN parse error is
                    // therefore reported both to PmnEventReporter and as a "parse" auction
                    // failure.
                    throw e;
                }
            }
        } catch (JSONException e) {
            logger.log("Error parsing the response - %s", e.getLocalizedMessage());
            MediationReporter.getInstance().trackAuctionParseFailure(httpTaskListener, "parse", adRequest.mediationRequest);
            // Parse errors fail resultFuture directly with the JSONException, without a fallback
            // report at this point.
            resultFuture.setException(e);
        }

        // On the fetch paths the future is usually still pending here. It is later completed by
        // the fetch listener, the banner start wait or the timeout watchdog.
        return resultFuture;
    }

    /**
     * Validate the parsed response from the exchange.
     * @param parseResult
     */
    private AuctionResponse.ValidationResult validateParseResult(final AuctionResponse parseResult) throws JSONException {
        // Two kinds of outcome: a ValidationResult carrying a message for soft problems, or a
        // thrown JSONException for missing markup or pmn. The caller turns the thrown ones into
        // parse failures.
        if (parseResult.networkType == null) {
            return new AuctionResponse.ValidationResult("There was an error retrieving the ad type from the response");
        }

        // for TMN there are no other checks
        if (parseResult.networkType == NetworkModel.MediationType.TRADITIONAL_MEDIATION) {
            // TMN requires non-empty impression and click URLs. The completion URL is not checked.
            if (TextUtils.isEmpty(parseResult.trackingUrls.impressionUrl)) {
                return new AuctionResponse.ValidationResult("Missing tracking impression url");
            }
            if (TextUtils.isEmpty(parseResult.trackingUrls.clickUrl)) {
                return new AuctionResponse.ValidationResult("Missing tracking click url");
            }
            return new AuctionResponse.ValidationResult();
        }

        // non-TMN fills must have the markup
        if (parseResult.markup == null) {
            throw new JSONException("Missing 'markup' key from the response");
        }

        // The checks run in order, markup, then auction, then ad, so only the first missing piece
        // is reported.
        if (parseResult.auction == null) {
            return new AuctionResponse.ValidationResult("Missing 'auction' key from the response");
        }

        if (!parseResult.hasAd) {
            return new AuctionResponse.ValidationResult("Missing 'ad' key from the response");
        }

        // Only programmatic responses need the pmn object, while marketplace responses pass
        // without it.
        if (parseResult.networkType == NetworkModel.MediationType.PROGRAMMATIC_MEDIATION) {
            if (parseResult.pmn == null) {
                throw new JSONException("Missing 'pmn' key from the response");
            }
        }

        return new AuctionResponse.ValidationResult();
    }


    /**
     * Waits at most seven seconds for the banner adapter to finish starting. Only completion
     * matters, since the Boolean value is not inspected. On an interrupt, execution error or
     * timeout, it fails resultFuture with a TimeoutException and returns false, which makes the
     * caller skip the fetch.
     */
    final boolean awaitAdapterStart(NetworkAdapter adapter, @NonNull SettableFuture<Boolean> future) {
        final int START_BANNER_ADAPTER_TIMEOUT_IN_S = 7;
        try {
            future.get(START_BANNER_ADAPTER_TIMEOUT_IN_S, TimeUnit.SECONDS);
            // we do nothing if it's successful, keep waiting for ad availability
            return true;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errMsg = String.format(Locale.ENGLISH, "Timeout of %d seconds occurred while starting" +
                            " adapter %s for banners - %s", START_BANNER_ADAPTER_TIMEOUT_IN_S,
                    adapter.getCanonicalName(), e.getLocalizedMessage());
            logger.log(errMsg);
            resultFuture.setException(new TimeoutException(errMsg));
            return false;
        }
    }
}
