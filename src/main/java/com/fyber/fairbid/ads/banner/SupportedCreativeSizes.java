/*
 * Fixed-size CreativeSize constants in dp, none of them full width or with a height left to the
 * network.
 */
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.CreativeSize;

/**
 * Network-specific banner sizes an app can ask for, per network, in BannerLayout.sizes.
 */
public final class SupportedCreativeSizes {

    /**
     * Same dimensions as CreativeSize.BANNER_320_50 but a separate instance; CreativeSize does not
     * override equals, so the two are not equal.
     */
    public static final CreativeSize ADMOB_CS_BANNER = new CreativeSize(320, 50);
    public static final CreativeSize ADMOB_CS_FULL_BANNER = new CreativeSize(468, 60);
    public static final CreativeSize ADMOB_CS_LARGE_BANNER = new CreativeSize(320, 100);
    public static final CreativeSize ADMOB_CS_MEDIUM_RECTANGLE = new CreativeSize(300, 250);
    public static final CreativeSize ADMOB_CS_LEADERBOARD = new CreativeSize(728, 90);
    public static final CreativeSize ADMOB_CS_WIDE_SKYSCRAPER = new CreativeSize(160, 600);

    /**
     * Private so the class stays a holder of constants.
     */
    private SupportedCreativeSizes() {
    }
}
