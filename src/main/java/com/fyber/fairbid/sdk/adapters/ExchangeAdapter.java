/*
 * Turns an auction's winning exchange response into a displayable ad. performNetworkFetch makes
 * sure the IAConfigManager configuration is valid, loading it through ConfigReadyListener if
 * needed. handleVampResponse then parses the markup through ExchangeResponseData, validates it and
 * loads the creative on the UI executor, which completes an inner TypedAd future. A listener on
 * that future wraps the result as a banner InneractiveCachedAd that is displayed at once, or as an
 * InneractiveCachedFullscreenAd. It then completes the outer DisplayableFetchResult future.
 * Failures travel as exceptions on the inner future and are passed on unchanged.
 */
package com.fyber.fairbid.sdk.adapters;

import android.Manifest;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.model.ad.AdMetadata;
import com.fyber.fairbid.ads.cache.AdResponse;
import com.fyber.fairbid.ads.cache.ExchangeAdSpot;
import com.fyber.fairbid.ads.cache.InneractiveAd;
import com.fyber.fairbid.ads.cache.InneractiveCachedAd;
import com.fyber.fairbid.ads.cache.InneractiveEventsListener;
import com.fyber.fairbid.ads.cache.CachedAdExpiryCallback;
import com.fyber.fairbid.ads.cache.InneractiveCachedFullscreenAd;
import com.fyber.fairbid.ads.cache.TypedAd;
import com.fyber.fairbid.common.concurrency.FutureCallbacks;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.R;
import com.fyber.inneractive.sdk.config.IAConfigManager;
import com.fyber.inneractive.sdk.creative.handler.CreativeHandlers;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.loader.AdLoader;
import com.fyber.inneractive.sdk.network.ResponseData;
import com.fyber.inneractive.sdk.network.ResponseHeader;
import com.fyber.inneractive.sdk.response.ContentType;
import com.fyber.inneractive.sdk.response.ParsedResponse;
import com.fyber.inneractive.sdk.response.ResponseParser;
import com.fyber.inneractive.sdk.spot.AdContent;
import com.fyber.inneractive.sdk.spot.AdSpot;
import com.fyber.inneractive.sdk.util.WeakRefUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class ExchangeAdapter extends NetworkAdapter {

    @Override
    public Network getNetwork() {
        return Network.FYBERMARKETPLACE;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_default;
    }

    @Override
    public String getMarketingVersion() {
        // Fixed string, not read from the bundled SDK at runtime.
        return "2.6.0";
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
                "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
                "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity");
    }

    @Override
    public boolean areCredentialsAvailable() {
        // The exchange needs no credentials, so this always reports them available and
        // getCredentialsInfo returns an empty list.
        return true;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.emptyList();
    }

    /**
     * This is no-op because we do all the start logic inside performNetworkFetch.
     */
    @Override
    protected void onStart() {
    }

    /**
     * Performs a fetch for an {@link InneractiveAd} from the auction response data.
     *
     * @param options The fetch options
     * @return A settable future of {@link DisplayableFetchResult} type
     */
    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions options) {
        // Inner future, completed by handleVampResponse with the loaded ad or an exception;
        // fetchFuture is the outer one returned to the caller.
        final SettableFuture<TypedAd> typedFuture;
        final SettableFuture<DisplayableFetchResult> fetchFuture = SettableFuture.create();

        typedFuture = SettableFuture.create();

        // With a valid configuration the response is handled at once. Otherwise the listener is
        // added before loadConfiguration, so a callback fired during loading still reaches it.
        if (IAConfigManager.isConfigurationValid()) {
            handleVampResponse(options, typedFuture);
        } else {
            IAConfigManager.addListener(new ConfigReadyListener(this, options, typedFuture));

            // The fetch continues once the configuration is ready and valid
            IAConfigManager.loadConfiguration();
        }

        // Runs on uiThreadExecutorService once the inner future completes; any exception from
        // parsing, loading or configuration is copied to fetchFuture as is.
        typedFuture.addListener(new FutureCallbacks.ResultCallback(typedFuture) {
            @Override
            public final void onResult(Object result, Exception exception) {
                TypedAd typedAd = (TypedAd) result;
                DisplayableFetchResult fetchResult = null;

                if (exception != null) {
                    fetchFuture.setException(exception);
                    return;
                }
                // Banner path. The cached ad and its display are created before the result is
                // checked, so even a no-fill has a display stream to report on.
                if (options.getAdType() == Constants.AdType.BANNER) {
                    InneractiveCachedAd ad = new InneractiveCachedAd(ExchangeAdapter.this,
                            options.getMarketplaceRequest().mediationRequest, getContextReference());
                    final AdDisplay display = ad.display;
                    // DisplayCancelListener cancels this display if its first event is not a
                    // success, e.g. the no-fill event sent below.
                    display.displayEventStream.getFirstEventFuture()
                            .addResultListener(new DisplayCancelListener(ExchangeAdapter.this, display), executorService);

                    if (typedAd != null) {
                        InneractiveAdViewUnitController unitController = new InneractiveAdViewUnitController(true);
                        AdSpot adSpot = createSpot(unitController, (AdContent) typedAd.payload);

                        InneractiveAdSpotManager.get().bindSpot(adSpot);
                        unitController.setAdSpot(adSpot);

                        ContextReference contextReference = getContextReference();
                        // Listeners are wired and the ad displayed only while the requester is
                        // still referenced; otherwise the ad is still returned as a fetch result
                        // but not displayed.
                        if (WeakRefUtil.get(ad.requesterRef) != null) {
                            ad.shown = false;
                            ad.typedAd = typedAd;
                            ad.unitController = unitController;
                            ad.eventsListener = new InneractiveEventsListener(contextReference,
                                    ad.requesterRef.get(), ad, ad.display);
                            ad.unitController.setEventsListener(ad.eventsListener);
                            // Links expiry of the loaded ad back to the cached banner.
                            typedAd.listener = new CachedAdExpiryCallback(ad);
                            ad.displayAd();
                        }

                        fetchResult = new DisplayableFetchResult(ad);
                    } else {
                        // Sending the no-fill error as the first display event lets
                        // DisplayCancelListener cancel the display, while the fetch itself ends as
                        // an UNKNOWN failure.
                        if (ad.display != null) {
                            DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(
                                    DisplayResult.ErrorType.NOT_READY, "No fill", RequestFailure.NO_FILL));
                            ad.display.displayEventStream.sendEvent(displayResult);
                        }

                        fetchResult =
                                new DisplayableFetchResult(
                                        new FetchFailure(RequestFailure.UNKNOWN,
                                                "Unknown error during fetch (No Exception)"));
                    }
                } else {
                    // Fullscreen path (interstitial and rewarded): the spot is bound to a
                    // fullscreen controller and wrapped, with nothing displayed at fetch time.
                    if (typedAd != null) {
                        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
                        AdSpot adSpot = createSpot(controller, (AdContent) typedAd.payload);

                        InneractiveAdSpotManager.get().bindSpot(adSpot);
                        controller.setAdSpot(adSpot);

                        InneractiveCachedFullscreenAd ad = new InneractiveCachedFullscreenAd(getContextReference(),
                                typedAd, ExchangeAdapter.this, controller);
                        fetchResult = new DisplayableFetchResult(ad);
                        Logger.debug("GlobexExchangeAdapter - attemptNextFetch success for unit: " + options.getAdType());
                    } else {
                        // A null ad without an exception becomes an UNKNOWN fetch failure.
                        FetchFailure failure;

                        if (exception != null) {
                            failure = new FetchFailure(RequestFailure.NO_FILL, exception.getMessage());
                            Logger.debug("Exchange returned a no fill for " + options.getAdType());
                        } else {
                            failure = new FetchFailure(RequestFailure.UNKNOWN, "Unknown error during fetch (No Exception)");
                        }

                        fetchResult = new DisplayableFetchResult(failure);
                    }
                }

                // Completes the outer future exactly once for each inner result that carries no
                // exception.
                fetchFuture.set(fetchResult);
            }
        }, uiThreadExecutorService);

        return fetchFuture;
    }

    /**
     * Called from performNetworkFetch or ConfigReadyListener once the configuration is valid. It
     * completes the given future exactly once, with an exception on parse, validation, loader or
     * load failure, or with an InneractiveAd after onLoaded. The parse and validation steps run on
     * the calling thread; the load itself is posted to the UI executor.
     */
    void handleVampResponse(final FetchOptions options, final SettableFuture<TypedAd> future) {
        String markup;
        String adId;
        ContentType contentType;
        Map headers;
        final SettableFuture<TypedAd> typedAdFuture = future;

        // Retrieve Ad config
        final AdResponse response = options.getVampAuctionResponse();
        contentType = response.config;
        markup = response.markup;
        headers = response.headers;
        adId = response.adId;
        final AdMetadata metadata = response.metadata;

        // Get the appropriate creative type parser
        ResponseParser parser = CreativeHandlers.factory.createParser(contentType);

        Logger.debug("IA Exchange response handler: final headers: " + headers);

        // Set response data and extract the creative model
        ResponseData responseData = new ExchangeResponseData(this, headers, markup);
        parser.setResponseData(responseData);

        final ParsedResponse ad;
        try {
            ad = parser.parse(markup);
            // A non-null result from validate marks the parsed response as invalid.
            if (ad.validate(null) != null) {
                typedAdFuture.setException(new ExchangeException("Response validation failed!"));
                return;
            }
        } catch (Exception e) {
            typedAdFuture.setException(new ExchangeException("Failed to parse ad content"));
            return;
        }

        // Handle the creative
        final AdLoader loader = CreativeHandlers.factory.createLoader(contentType);
        // A content type with no matching loader fails with InvalidCreativeTypeException, naming
        // both the content type and the requested ad type.
        if (loader == null) {
            typedAdFuture.setException(new InvalidCreativeTypeException(contentType, options.getAdType()));
            return;
        }
        uiThreadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                //noinspection ConstantConditions
                loader.load(null, ad, new AdLoader.Listener() {
                    @Override
                    public void onLoaded() {
                        // Stays 0 when the ad timeout header is missing or not a number, since
                        // parseInt throws NumberFormatException for null too. A header of "5"
                        // gives 5 * 60 = 300 passed to InneractiveAd.
                        int adTimeout = 0;
                        try {
                            adTimeout = Integer.parseInt(
                                    (String) headers.get(ResponseHeader.AD_TIMEOUT.key));
                        } catch (NumberFormatException ignored) {
                        }
                        final double price = response.price;

                        // Convert the loaded ad to our internal TypedAd, containing basic IA ad data
                        TypedAd typedAd =
                                new InneractiveAd(response.requestId, markup, adId,
                                        price, adTimeout * 60, metadata, loader.getContent());
                        typedAdFuture.set(typedAd);
                    }

                    @Override
                    public void onFailed(InneractiveErrorCode code) {
                        ExchangeException exception =
                                new ExchangeException(String.format("Failed to load the ad - %s",
                                        code));
                        typedAdFuture.setException(exception);
                    }
                });
            }
        });
    }

    /**
     * Pairs a unit controller with parsed ad content in an ExchangeAdSpot; both fetch paths bind
     * the spot before setting it on the controller.
     */
    private static AdSpot createSpot(InneractiveUnitController<?> controller, AdContent ad) {
        return new ExchangeAdSpot(controller, ad);
    }

    /**
     * Consent is not forwarded by this adapter.
     */
    @Override
    public void setGdprConsent(int consent) {

    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Same three types as getConfiguredAdTypeCapabilities, so every supported type counts as
        // configured.
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    }

    @Override
    protected boolean shouldRefetchOnExpire(CachedAd cachedAd) {
        // Expired exchange ads are never refetched automatically.
        return false;
    }

    @Override
    public boolean isOnBoard() {
        return true;
    }

    @Override
    public void onInit() throws ConfigurationError {
        Logger.debug("Acme - onInit");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Raised when CreativeHandlers has no loader for the response content type.
     */
    public static final class InvalidCreativeTypeException extends Exception {
        public InvalidCreativeTypeException(ContentType creativeType, Constants.AdType type) {
            super(String.format("The content type %s is not valid for the creative types %s",
                    creativeType.toString(), type.toString()));
        }
    }

    /**
     * Set on the fetch future when the configuration loads but is not valid.
     */
    public static final class NoExchangeConfigurationException extends Exception {
        public NoExchangeConfigurationException() {
            super("NoExchangeConfigurationException");
        }
    }

    /**
     * Carries parse, validation and load failures from handleVampResponse.
     */
    public static final class ExchangeException extends Exception {
        public ExchangeException(String message) {
            super(message);
        }
    }
}
