package com.fyber.fairbid.sdk.testsuite.controller;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;

/**
 * Fetches and shows a network's placements by name for the placement rows.
 */
public interface PlacementController {

    /**
     * Both fetch and show find a placement only by its name.
     */
    SettableFuture<FetchResult> fetch(String name);

    AdDisplay show(String name);

    /**
     * A placement row: its name, ad type, and whether it may be requested and shown.
     */
    class Placement {
        public final String name;
        public final Constants.AdType adType;
        public final boolean enabled;

        /**
         * Kept as given; a row with enabled false may not be requested or shown.
         */
        public Placement(String name, Constants.AdType adType, boolean enabled) {
            this.name = name;
            this.adType = adType;
            this.enabled = enabled;
        }
    }
}
