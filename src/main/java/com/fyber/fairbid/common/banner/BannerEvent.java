package com.fyber.fairbid.common.banner;

/**
 * What a shown banner reports besides display results and clicks.
 */
public enum BannerEvent {
    /**
     * Adapters report these on AdDisplay.adEventsStream.
     */
    COLLAPSED, EXPANDED, RESIZED, CLOSE_INTERNAL_BROWSER, OPEN_EXTERNAL_APP
}
