package com.fyber.fairbid.sdk.placements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * A placement's request together with its result: the fill (or null) and the time it was shown.
 */
public final class AdPlacement {

    public static final class Info {
        public final int placementId;
        public final Constants.AdType adType;

        Info(int placementId, Constants.AdType adType) {
            this.placementId = placementId;
            this.adType = adType;
        }
    }

    public final Info info;
    public final MediationRequest request;
    @Nullable
    public final NetworkResult networkResult;
    /**
     * When the ad was shown (ms), 0 before.
     */
    public volatile long timestamp;

    public AdPlacement(@NonNull MediationRequest request, @Nullable NetworkResult networkResult) {
        // Info copies the request's placement id and ad type, both final there, so the two cannot
        // drift apart.
        this.info = new Info(request.placementId, request.adType);
        this.request = request;
        this.networkResult = networkResult;
    }

    /**
     * Only a fill has something to track.
     */
    public boolean isTrackable() {
        return networkResult != null;
    }
}
