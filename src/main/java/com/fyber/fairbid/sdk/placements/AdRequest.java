/*
 * Each setter replaces one of the fill's tracking URLs or impression id and keeps the other as it
 * stands. update does this by building a new NetworkResult from the current one rather than
 * changing it in place. Without a fill, both setters do nothing.
 */
package com.fyber.fairbid.sdk.placements;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.display.DisplayAttempt;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * One auction request: the placement request, what its waterfall returned, and its local (TMN) fill, whose
 * tracking URLs and impression id the exchange may replace.
 */
public final class AdRequest {
    public final MediationRequest mediationRequest;
    public final PlacementRequest placementRequest;
    public final PlacementRequestResult placementRequestResult;
    /**
     * Starts as the waterfall's winner, so it is null without a fill. Each update replaces it with
     * a rebuilt result.
     */
    public NetworkResult networkResult;
    public String pmnNetworkName;
    public FetchOptions pmnFetchOptions;

    public AdRequest(@NonNull PlacementRequest placementRequest, @NonNull PlacementRequestResult placementRequestResult) {
        this.mediationRequest = placementRequest.mediationRequest;
        this.placementRequest = placementRequest;
        this.placementRequestResult = placementRequestResult;
        this.networkResult = placementRequestResult.winner;
    }

    public boolean hasTmnFill() {
        return networkResult != null;
    }

    public void setTrackingUrls(@NonNull TrackingUrls trackingUrls) {
        // Passing the current impression id means only the tracking URLs change. So
        // setTrackingUrls followed by setImpressionId keeps both new values.
        update(trackingUrls, networkResult == null ? null : networkResult.getImpressionId());
    }

    public void setImpressionId(String impressionId) {
        // Mirrors setTrackingUrls: the current tracking URLs are carried over, so only the
        // impression id changes.
        update(networkResult == null ? null : networkResult.getTrackingUrls(), impressionId);
    }

    private void update(TrackingUrls trackingUrls, String impressionId) {
        // With no fill there is nothing to rebuild. The null checks in the setters only guard
        // their reads of the other value.
        if (networkResult == null) {
            return;
        }
        // The DisplayAttempt takes a future of the fetch result. An already completed future wraps
        // the existing fetch result, so nothing is fetched again.
        SettableFuture<com.fyber.fairbid.common.lifecycle.FetchResult> fetched = SettableFuture.create();
        fetched.set(networkResult.getFetchResult());
        // Adapter, display options, pricing value, demand source, advertiser domain, creative id
        // and campaign id are copied from the old result. Only the two passed values are new.
        networkResult = new NetworkResult.Builder(new DisplayAttempt(fetched, networkResult.getNetworkAdapter(),
                networkResult.getDisplayOptions()), networkResult.getFetchResult())
                .setTrackingUrls(trackingUrls)
                .setPricingValue(networkResult.getPricingValue())
                .setDemandSource(networkResult.getDemandSource())
                .setImpressionId(impressionId)
                .setAdvertiserDomain(networkResult.getAdvertiserDomain())
                .setCreativeId(networkResult.getCreativeId())
                .setCampaignId(networkResult.getCampaignId())
                .build();
    }
}
