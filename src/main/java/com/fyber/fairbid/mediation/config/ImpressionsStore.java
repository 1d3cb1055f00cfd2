/*
 * Keeps an in-memory count of impressions per ad type, starting from zero.
 */
package com.fyber.fairbid.mediation.config;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.ImpressionDepthProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts the impressions shown in this session per ad type: the impression depth.
 */
public final class ImpressionsStore implements ImpressionDepthProvider {

    /**
     * An ad type with no key here counts as zero impressions.
     */
    private final Map<Constants.AdType, Integer> impressions = new EnumMap<>(Constants.AdType.class);

    /**
     * Synchronized, so the read and the put happen as one step. For example, a first BANNER
     * impression reads 0 and stores 1.
     */
    public synchronized void addImpression(Constants.AdType adType) {
        impressions.put(adType, getImpressionDepth(adType) + 1);
    }

    @Override
    public synchronized int getImpressionDepth(Constants.AdType adType) {
        Integer count = impressions.get(adType);
        return count != null ? count : 0;
    }
}
