/*
 * Adapts a PmnAdData record, or loose values, into the ad object of type e that PmnEventReporter
 * attaches to its events. Each constructor first calls g(), then sets impression id and demand
 * source on t and fills the inherited fields d, i, q and h_3. getPlacementId returns d, and
 * getNetworkName returns b().
 */
package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.sdk.ads.PmnAdData;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.k.e;

public final class PmnAd extends e {
    public PmnAd(PmnAdData adContent) {
        // g() runs before t is touched, in every constructor.
        g();
        this.t.setImpressionId(adContent.impressionId);
        this.t.setDemandSource(adContent.adNetwork);
        this.d = adContent.placementId;
        this.i = adContent.markup;
        this.q = adContent.unitDisplayType;
        this.h_3 = adContent.creativeType;
    }

    /**
     * Copies impression id, demand source, placement id and creative type from lastAd, and takes
     * only markup and display type from adContent.
     */
    public PmnAd(PmnAdData adContent, PmnAd lastAd) {
        g();
        this.t.setImpressionId(lastAd.a());
        this.t.setDemandSource(lastAd.b());
        this.d = lastAd.d;
        this.i = adContent.markup;
        this.q = adContent.unitDisplayType;
        this.h_3 = lastAd.h_3;
    }

    /**
     * Sets only the demand source; no other field is assigned here after g().
     */
    public PmnAd(String adNetwork) {
        g();
        this.t.setDemandSource(adNetwork);
    }

    public PmnAd(String impressionId, String adNetwork, String placementId, String markup, UnitDisplayType unitDisplayType, int creativeType) {
        g();
        this.t.setImpressionId(impressionId);
        this.t.setDemandSource(adNetwork);
        this.d = placementId;
        this.i = markup;
        this.h_3 = creativeType;
        this.q = unitDisplayType;
    }

    public String getPlacementId() {
        return d;
    }

    public String getNetworkName() {
        return b();
    }

    /**
     * Returns null for every request.
     */
    @Override
    public final InneractiveErrorCode a(InneractiveAdRequest inneractiveAdRequest) {
        return null;
    }
}
