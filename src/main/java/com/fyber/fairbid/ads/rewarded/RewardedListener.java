package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * The app's callbacks for rewarded placements, called on the main thread with the placement id; onCompletion
 * tells whether the user earned the reward.
 */
public interface RewardedListener {
    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onHide(String placementId);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    /**
     * When userRewarded is false, the display ended without the reward.
     */
    void onCompletion(String placementId, boolean userRewarded);

    void onRequestStart(String placementId);
}
