package com.fyber.fairbid.mediation.request;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.banner.placement.BannerLayout;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.NetworkResult;

import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * One request for an ad of a placement, from the request to the show. Its result future completes with the
 * NetworkResult of the fill (or fails without one); its impression future when the ad's impression is counted.
 */
public final class MediationRequest {

    public final Constants.AdType adType;
    public final int placementId;
    /**
     * Both ids are new for each request object, so a repeated request gets new ids.
     */
    public final String mediationSessionId = UUID.randomUUID().toString();
    public final String adRequestId = UUID.randomUUID().toString();
    /**
     * Seconds between banner refreshes; 0 for other ad types.
     */
    public int refreshInterval;
    public boolean isAutoRequest;
    public boolean skipShowReport;
    /**
     * Taken at construction, in ms since the epoch, unless a caller reassigns it.
     */
    public long requestTimestamp = System.currentTimeMillis();
    public RewardedOptions rewardedOptions;
    /**
     * Banners: where and in which sizes the banner goes; a refresh hides its load result from the app's
     * listener (skipDisplayListener); once destroyed, the request's results are dropped.
     */
    public BannerLayout bannerLayout;
    public boolean skipDisplayListener;
    /**
     * Volatile so a destroy on one thread is seen by another without a lock.
     */
    public volatile boolean destroyed;

    private final SettableFuture<NetworkResult> resultFuture = SettableFuture.create();
    private final SettableFuture<Object> impressionFuture = SettableFuture.create();

    public MediationRequest(@NonNull Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
    }

    public void addResultListener(@NonNull SettableFuture.Listener<? super NetworkResult> listener, @NonNull Executor executor) {
        resultFuture.addResultListener(listener, executor);
    }

    public void addImpressionListener(@NonNull SettableFuture.Listener<Object> listener, @NonNull Executor executor) {
        impressionFuture.addListener(listener, executor);
    }

    public void setResult(@NonNull NetworkResult result) {
        resultFuture.set(result);
    }

    public void setNoResult(@NonNull Throwable error) {
        resultFuture.setException(error);
    }

    /**
     * Counts the impression of the request's fill.
     */
    public void setImpression(@NonNull NetworkResult result) {
        // The impression future carries the fill's NetworkResult, though its listeners see it
        // typed as Object.
        impressionFuture.set(result);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the ad type, placement and auto flag; the session and request ids stay out of
        // the string.
        return "MediationRequest{" + adType + " " + placementId + (isAutoRequest ? ", auto" : "") + "}";
    }
}
