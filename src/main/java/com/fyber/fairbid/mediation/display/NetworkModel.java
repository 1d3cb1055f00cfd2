package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One network instance of a waterfall.
 */
public final class NetworkModel {

    public enum MediationType {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        FYBER_MARKET_PLACE
    }

    /**
     * The network's canonical name.
     */
    public final String name;
    public final int id;
    public final MediationType mediationType;
    /**
     * The ad unit (or, for the marketplace, the app) the instance serves.
     */
    public final String placementId;
    /**
     * The network's own id of the instance: its placement, zone, ad unit or location id.
     */
    public final String instanceId;
    public final Map<String, Object> instanceData;
    public final double pricingValue;
    /**
     * How long a fetch from the instance may take, as long as the waterfall gives each instance.
     */
    public final long fetchTimeoutMillis = 10_000;

    /**
     * The sixth argument is not read by any caller.
     */
    public NetworkModel(@NonNull String name, int id, @NonNull MediationType mediationType, String placementId,
                        String instanceId, List<?> unused, @NonNull Map<String, ?> instanceData, double pricingValue) {
        this.name = name;
        this.id = id;
        this.mediationType = mediationType;
        this.placementId = placementId;
        this.instanceId = instanceId;
        // The map is copied, so later changes to the caller's map do not reach this instance,
        // while the copy itself stays mutable.
        this.instanceData = new HashMap<>(instanceData);
        this.pricingValue = pricingValue;
    }

    public boolean isProgrammatic() {
        return mediationType == MediationType.PROGRAMMATIC_MEDIATION;
    }

    /**
     * A programmatic instance bids in the auction.
     */
    public boolean isBidder() {
        // Bidder and programmatic are the same test: traditional and marketplace instances never
        // bid.
        return isProgrammatic();
    }

    @NonNull
    @Override
    public String toString() {
        // Names the instance by network, instance id and type; placement id and price stay out of
        // the string.
        return "NetworkModel{" + name + ", instance " + instanceId + ", " + mediationType + "}";
    }

    /**
     * A network's details as an auction bid names them.
     */
    public static final class Info {
    }
}
