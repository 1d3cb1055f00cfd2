package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An ad unit of a placement with its waterfall of network instances, in order.
 */
public final class AdUnit {

    /**
     * Shared empty unit: its lists and map are immutable, so nothing can be added to them.
     */
    public static final AdUnit EMPTY = new AdUnit("", "", Collections.emptyList(),
            Collections.<NetworkModel>emptyList(), Collections.<String, Object>emptyMap());

    public final String name;
    public final String id;
    public final List<NetworkModel> networkModels;
    public final Map<String, Object> settings;

    /**
     * The third argument is not read by any caller.
     */
    public AdUnit(String name, String id, List<?> unused, List<NetworkModel> networkModels, Map<String, Object> settings) {
        this.name = name;
        this.id = id;
        // The lists and the map are kept as given, not copied.
        this.networkModels = networkModels;
        this.settings = settings;
    }
}
