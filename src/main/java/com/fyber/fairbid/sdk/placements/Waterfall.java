package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.List;

/**
 * The networks that take part in a placement's auction (its programmatic instances and the marketplace), for
 * one request.
 */
public final class Waterfall {
    public final List<NetworkModel> networkModels;
    public final MediationRequest mediationRequest;

    /**
     * The list is kept as given, not copied, so the caller's later changes show through here.
     */
    public Waterfall(List<NetworkModel> networkModels, MediationRequest mediationRequest) {
        this.networkModels = networkModels;
        this.mediationRequest = mediationRequest;
    }
}
