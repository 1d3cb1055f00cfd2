/*
 * Stand-in for the companion ad SDK's spot registry (com.fyber.inneractive.sdk.external.InneractiveAdSpotManager):
 * bound spots get an id, by which the full-screen activity finds its spot.
 */
package com.fyber.inneractive.sdk.external;

import com.fyber.inneractive.sdk.spot.AdSpot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager INSTANCE = new InneractiveAdSpotManager();
    private final Map<String, AdSpot> spots = new HashMap<>();

    private InneractiveAdSpotManager() {
    }

    public static InneractiveAdSpotManager get() {
        return INSTANCE;
    }

    /** Registers the spot (once) and returns its id. */
    public synchronized String bindSpot(AdSpot spot) {
        for (Map.Entry<String, AdSpot> entry : spots.entrySet()) {
            if (entry.getValue() == spot) {
                return entry.getKey();
            }
        }
        String id = UUID.randomUUID().toString();
        spots.put(id, spot);
        return id;
    }

    public synchronized AdSpot getSpot(String id) {
        return id == null ? null : spots.get(id);
    }

    synchronized void unbindSpot(AdSpot spot) {
        spots.values().removeIf(bound -> bound == spot);
    }
}
