package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * An ad a network has loaded, ready to show.
 */
public interface CachedAd {

    /**
     * Given to setExpiryListener so the ad's holder hears when it may no longer show it.
     */
    interface ExpiryListener {
        /**
         * The ad can no longer be shown.
         */
        void onExpired(boolean expired);
    }

    /**
     * Shows the ad; the returned display reports its result, clicks, close and reward.
     */
    AdDisplay show(MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions);

    void setExpiryListener(ExpiryListener expiryListener);
}
