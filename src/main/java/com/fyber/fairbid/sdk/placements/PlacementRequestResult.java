package com.fyber.fairbid.sdk.placements;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.NetworkResult;

import java.util.List;

/**
 * What a placement's waterfall returned before the auction: the instances that were fetched, in order, and the
 * one that filled (null without a fill).
 */
public final class PlacementRequestResult {
    @Nullable
    public final NetworkResult winner;
    public final List<NetworkResult> networkResults;

    /**
     * Kept as given; the winner is null without a fill, which AdRequest.hasTmnFill starts from.
     */
    public PlacementRequestResult(@Nullable NetworkResult winner, List<NetworkResult> networkResults) {
        this.winner = winner;
        this.networkResults = networkResults;
    }
}
