package com.fyber.fairbid.sdk.ads;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;

/**
 * The data of a programmatic (PMN) ad that its events carry.
 */
public class PmnAdData {
    public String placementId;
    public String impressionId;
    public String adNetwork;
    public String markup;
    public UnitDisplayType unitDisplayType;
    /**
     * creativeType starts at 0 and every other field at null until set.
     */
    public int creativeType;
}
