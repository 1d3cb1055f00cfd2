/*
 * Keeps the network names known for each ad type in one shared instance and answers lookups across
 * them. The three per-type sets and allNetworks are public and mutable and are filled elsewhere;
 * the queries here only read them, mapping each ad type to its set through setFor.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class NetworkSets {

    public static final NetworkSets INSTANCE = new NetworkSets();

    public Set<String> rewardedNetworks = new HashSet<>();
    public Set<String> interstitialNetworks = new HashSet<>();
    public Set<String> bannerNetworks = new HashSet<>();

    public Set<String> allNetworks = new HashSet<>();

    /**
     * Returns the live field for the three handled ad types, so later changes to those sets show
     * up here; any other type gets an immutable empty set, which the callers here only read.
     */
    @NonNull
    private Set<String> setFor(@NonNull final Constants.AdType adType) {
        Set<String> output;
        switch (adType) {
            case INTERSTITIAL:
                output = interstitialNetworks;
                break;
            case REWARDED:
                output = rewardedNetworks;
                break;
            case BANNER:
                output = bannerNetworks;
                break;
            default:
                output = Collections.emptySet();
        }
        return output;
    }

    /**
     * True when the type has a network.
     */
    public final boolean networksFor(final Constants.AdType adType) {
        return hasNetworks(adType);
    }

    public final boolean isRegistered(final String network) {
        return allNetworks.contains(network);
    }

    /**
     * True as soon as one given type has a non-empty set; with no arguments the loop never runs
     * and the result is false.
     */
    public final boolean hasNetworks(final Constants.AdType... adTypes) {
        for (final Constants.AdType adType : adTypes) {
            if (!setFor(adType).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // every given ad type is taken into account
    public final Set<String> getNetworks(final Constants.AdType... adTypes) {
        // A new set on each call, so the union merges duplicates and the caller may change it
        // without touching the stored sets. For example, a network in both the banner and rewarded
        // sets appears once.
        final Set<String> networks = new HashSet<>();

        for (int i = 0; i < adTypes.length; i++) {
            networks.addAll(setFor(adTypes[i]));
        }

        return networks;
    }
}
