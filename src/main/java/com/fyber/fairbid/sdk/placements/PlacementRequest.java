package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * A request for a placement as the auction sees it: the placement, its ad type and its ad unit.
 */
public final class PlacementRequest {
    public final String placementId;
    public final Constants.AdType adType;
    public final int adUnitId;
    public final MediationRequest mediationRequest;

    public PlacementRequest(Placement placement, MediationRequest mediationRequest) {
        this.placementId = String.valueOf(placement.id);
        this.adType = placement.adType;
        // Without ad units the placement id is used; otherwise the first unit's id must parse as
        // an int, e.g. "1234" gives 1234, or NumberFormatException is thrown.
        this.adUnitId = placement.adUnits.isEmpty() ? placement.id : Integer.parseInt(placement.adUnits.get(0).id);
        this.mediationRequest = mediationRequest;
    }
}
