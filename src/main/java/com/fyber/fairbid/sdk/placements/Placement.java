/*
 * Holds one placement of the mediation configuration as a set of fixed values.
 */
package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.List;

/**
 * A placement of the mediation configuration: its id, ad type and ad units.
 */
public final class Placement {

    /**
     * EMPTY has id 0 and no ad units. A PlacementRequest built from it therefore falls back to the
     * placement id and gets ad unit id 0.
     */
    public static final Placement EMPTY = new Placement(0, "", Constants.AdType.UNKNOWN, Collections.<AdUnit>emptyList());

    public final int id;
    public final String name;
    public final Constants.AdType adType;
    public final List<AdUnit> adUnits;

    public Placement(int id, String name, Constants.AdType adType, List<AdUnit> adUnits) {
        this.id = id;
        this.name = name;
        this.adType = adType;
        this.adUnits = adUnits;
    }
}
