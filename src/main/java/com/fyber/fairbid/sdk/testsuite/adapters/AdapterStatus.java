package com.fyber.fairbid.sdk.testsuite.adapters;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Collections;
import java.util.List;

/**
 * The adapter statuses to be used in the adapter list
 */
public final class AdapterStatus {

    public final boolean testMode;

    public final Network network;
    /**
     * The current status of this adapter.
     */
    public boolean enabled = false;

    /**
     * A list of bidders that this network is using.
     */
    List<String> bidderNames = Collections.emptyList();

    /**
     * A list of blocked names that this network is using.
     */
    List<String> blockedNames = Collections.emptyList();

    /**
     * A list of tags to display in the UI.
     */
    public List<String> tags = Collections.emptyList();

    /**
     * The adapter canonical name.
     */
    public final String name;
    /**
     * A class object of it's own adapter.
     */
    final Class<? extends NetworkAdapter> adapterClass;
    public final int iconRes;
    public boolean verified;

    /**
     * A marketing name of the adapter for display.
     */
    public String marketingName;

    public boolean configured, credentialsFound;
    public List<String> credentials = Collections.emptyList(), missingActivities = Collections.emptyList(),
            missingPermissions = Collections.emptyList();
    /**
     * Whether the network's SDK is on board, and its version then ("" otherwise).
     */
    public final boolean sdkIntegrated;
    public final String sdkDetails;

    public final boolean hasMissingActivities() {
        return !missingActivities.isEmpty();
    }

    public final boolean hasMissingPermissions() {
        return !missingPermissions.isEmpty();
    }

    /**
     * Whether each of the five integration checks passes.
     */
    public final boolean isHealthy() {
        return sdkIntegrated && configured && credentialsFound && !hasMissingActivities() && !hasMissingPermissions();
    }

    public final boolean hasBidders() {
        return !bidderNames.isEmpty();
    }

    public final boolean hasBlockedNames() {
        return !blockedNames.isEmpty();
    }

    /**
     * network may be null. marketingName and the other non-final fields can change after
     * construction.
     */
    AdapterStatus(boolean testMode, @Nullable Network network,
                  @NonNull String name,
                  @NonNull Class<? extends NetworkAdapter> cls,
                  @DrawableRes int iconRes,
                  @NonNull String sdkDetails) {
        this.testMode = testMode;
        this.name = name;
        this.adapterClass = cls;
        this.iconRes = iconRes;
        this.marketingName = name;
        this.sdkIntegrated = testMode;
        this.sdkDetails = sdkDetails;
        this.network = network;
    }

    /**
     * Whether the adapter is enabled, in test mode and verified, and has neither bidders nor
     * blocked names.
     */
    public final boolean isReady() {
        // All five conditions must hold. enabled and verified start false, so an adapter is never
        // ready until both are set. The bidder and blocked lists start empty, so those checks pass
        // until names are added.
        return enabled && testMode && !hasBlockedNames() && !hasBidders() && verified;
    }
}
