package com.fyber.fairbid.internal;

import com.fyber.fairbid.ads.PlacementType;

import java.util.UUID;

public final class Constants {

    /**
     * Created once when the class loads, so every caller in the process sees the same id.
     */
    private static final String SDK_SESSION_ID = UUID.randomUUID().toString();

    private Constants() {
    }

    public enum AdType {
        BANNER(PlacementType.BANNER),
        INTERSTITIAL(PlacementType.INTERSTITIAL),
        REWARDED(PlacementType.REWARDED),
        /**
         * UNKNOWN has no placement type, so callers of getPlacementType must handle null.
         */
        UNKNOWN(null);

        private final PlacementType placementType;

        AdType(PlacementType placementType) {
            this.placementType = placementType;
        }

        /**
         * The public placement type of this ad type; null for UNKNOWN.
         */
        public PlacementType getPlacementType() {
            return placementType;
        }
    }

    /**
     * One id per process, shared by every event of this SDK session.
     */
    public static String getSdkSessionId() {
        return SDK_SESSION_ID;
    }
}
