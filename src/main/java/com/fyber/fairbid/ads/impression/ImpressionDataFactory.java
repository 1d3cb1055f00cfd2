package com.fyber.fairbid.ads.impression;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediationConfig;

/**
 * The impression data of a show: with the fill's price on success, undisclosed on a show failure. The impression
 * depth is this session's count of shown impressions of the ad type.
 */
public final class ImpressionDataFactory {

    /**
     * This class holds static factories only.
     */
    private ImpressionDataFactory() {
    }

    @NonNull
    public static ImpressionData forShow(@NonNull NetworkResult networkResult, @NonNull MediationConfig mediationConfig) {
        return NetworkImpressionData.create(networkResult, MediationManager.getInstance().mediateEndpointRequester.impressionsStore);
    }

    @NonNull
    public static ImpressionData forShowFailure(@NonNull NetworkResult networkResult, @NonNull MediationConfig mediationConfig) {
        // A failed show carries no price, so its data is marked undisclosed.
        return NetworkImpressionData.createUndisclosed(networkResult, MediationManager.getInstance().mediateEndpointRequester.impressionsStore);
    }
}
