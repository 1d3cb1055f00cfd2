package com.fyber.fairbid.sdk.ads;

/**
 * A programmatic ad as an adapter loads it: the ad data and the network instance it is for.
 */
public class PmnAd extends PmnAdData {
    /**
     * A plain field with no default, so it is null until something sets it.
     */
    public String instanceId;
}
