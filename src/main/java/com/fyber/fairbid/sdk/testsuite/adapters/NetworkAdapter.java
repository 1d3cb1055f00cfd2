package com.fyber.fairbid.sdk.testsuite.adapters;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;

/**
 * The placement controller of one network's status screen: fetches and shows through the network's
 * {@link NetworkPlacements}.
 */
public final class NetworkAdapter implements PlacementController {
    /**
     * Rebuilds the network's placement lists on each configuration change.
     */
    public final Runnable configChangedListener;
    private final NetworkPlacements placements;

    private NetworkAdapter(NetworkPlacements placements) {
        this.placements = placements;
        // The listener is the placements' own refresh task, so running it rebuilds those placement
        // lists.
        this.configChangedListener = placements.refreshTask;
    }

    /**
     * @param name an adapter status name, see {@link AdapterStatus#name}
     */
    public static NetworkAdapter forName(@NonNull String name) {
        // Each call builds a new adapter.
        return new NetworkAdapter(NetworkPlacements.forNetwork(name));
    }

    @Override
    public SettableFuture<FetchResult> fetch(String name) {
        // Fetch and show are passed through unchanged to the network's placements.
        return placements.fetch(name);
    }

    @Override
    public AdDisplay show(String name) {
        return placements.show(name);
    }
}
