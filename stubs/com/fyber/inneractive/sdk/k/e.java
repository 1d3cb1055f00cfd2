/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.k.e (an ad-response model): content id d,
 * markup i, display type q, returned ad type h_3, and in t the impression id and demand source.
 */
package com.fyber.inneractive.sdk.k;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.response.AdResponse;

public abstract class e extends AdResponse {

    public static final class ImpressionData {
        private String impressionId;
        private String demandSource;

        public void setImpressionId(String impressionId) {
            this.impressionId = impressionId;
        }

        public void setDemandSource(String demandSource) {
            this.demandSource = demandSource;
        }
    }

    public ImpressionData t;
    public String d;
    public String i;
    public UnitDisplayType q;
    public int h_3;

    /** Creates the impression data t. */
    public void g() {
        t = new ImpressionData();
    }

    /** The impression id. */
    public String a() {
        return t == null ? null : t.impressionId;
    }

    /** The demand source. */
    public String b() {
        return t == null ? null : t.demandSource;
    }

    /** Checks the response against the request; an error code rejects it, null accepts it. */
    public abstract InneractiveErrorCode a(InneractiveAdRequest request);
}
