package com.fyber.fairbid.mediation;

import com.fyber.fairbid.internal.Constants;

/**
 * The depth is kept per ad type, not per placement.
 */
public interface ImpressionDepthProvider {
    /**
     * The number of impressions of the ad type shown in this session.
     */
    int getImpressionDepth(Constants.AdType adType);
}
