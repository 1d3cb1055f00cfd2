/*
 * Holds a fixed, unmodifiable list of two networks and answers membership. NetworkPlacements uses
 * that answer as the active flag of every matched placement it builds.
 */
package com.fyber.fairbid.sdk.testsuite.adapters;

import com.fyber.fairbid.mediation.Network;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompatibleNetworks {

    private final static List<Network> SUPPORTED_NETWORKS =
            Collections.unmodifiableList(Arrays.asList(
                    Network.FACEBOOK,
                    Network.TAPJOY
            ));

    public static boolean isSupported(Network network) {
        return SUPPORTED_NETWORKS.contains(network);
    }

}
