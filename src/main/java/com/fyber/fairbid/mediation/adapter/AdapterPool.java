/*
 * Builds the adapters for one parsed configuration. The constructor walks every placement's ad
 * units and their network models in order. For each network it groups the instance ids by ad type
 * into an AdapterConfiguration, and it records network names in the shared NetworkSets.INSTANCE,
 * which it empties first. It then creates and configures one adapter per named network, and the
 * marketplace adapter on its own when no waterfall names it. start must be called afterwards to
 * start them, and getAdapter looks in primaryAdapters before secondaryAdapters.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.config.MediateResponseParser;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.user.UserInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The adapters of one configuration, by canonical network name: primaryAdapters for the networks the waterfalls
 * name, secondaryAdapters for the marketplace, which takes part in every auction without being in a waterfall.
 * A network whose adapter class is not on the classpath is left out.
 */
public final class AdapterPool {

    /**
     * LinkedHashMap keeps the order in which networks first appear across the placements, so start
     * walks the adapters in that order.
     */
    public final Map<String, NetworkAdapter> primaryAdapters = new LinkedHashMap<>();
    public final Map<String, NetworkAdapter> secondaryAdapters = new LinkedHashMap<>();

    public AdapterPool(@NonNull MediateResponseParser config, @NonNull ContextReference contextRef) {
        // Keyed by model.name: one AdapterConfiguration per network, however many instances or
        // placements name it.
        Map<String, AdapterConfiguration> configurations = new LinkedHashMap<>();
        NetworkSets global = NetworkSets.INSTANCE;
        // NetworkSets.INSTANCE is shared by the whole process, so it is emptied before refilling;
        // otherwise networks from an earlier configuration would stay listed.
        global.interstitialNetworks.clear();
        global.rewardedNetworks.clear();
        global.bannerNetworks.clear();
        global.allNetworks.clear();

        for (Placement placement : config.placements.values()) {
            for (AdUnit adUnit : placement.adUnits) {
                for (NetworkModel model : adUnit.networkModels) {
                    AdapterConfiguration configuration = configurations.get(model.name);
                    // The first sighting of a network creates its configuration. A network missing
                    // from the "networks" settings still gets one, with an empty map, so getValue
                    // returns null for every key.
                    if (configuration == null) {
                        Map<String, String> settings = config.networks.get(model.name);
                        configuration = new AdapterConfiguration(settings != null ? settings : Collections.<String, String>emptyMap());
                        configurations.put(model.name, configuration);
                    }
                    // The per-network sets hold instance ids, while the global sets hold network
                    // names. For example, instances "a" and "b" of one network in an interstitial
                    // placement give its own interstitialNetworks {a, b} and add one name to the
                    // global interstitialNetworks.
                    add(configuration.networkSets, placement, model.instanceId);
                    add(global, placement, model.name);
                    if (model.isProgrammatic()) {
                        configuration.programmaticIds.add(model.instanceId);
                    }
                }
            }
        }

        // Adapters are configured here but not started; start does that.
        for (Map.Entry<String, AdapterConfiguration> entry : configurations.entrySet()) {
            NetworkAdapter adapter = createAdapter(entry.getKey());
            if (adapter != null) {
                adapter.configure(entry.getValue(), contextRef);
                primaryAdapters.put(entry.getKey(), adapter);
            }
        }

        // The marketplace is created here only when no waterfall named it; when one did, it is
        // already in primaryAdapters and is not created a second time.
        String marketplace = Network.FYBERMARKETPLACE.getCanonicalName();
        if (!primaryAdapters.containsKey(marketplace)) {
            NetworkAdapter adapter = createAdapter(marketplace);
            if (adapter != null) {
                Map<String, String> settings = config.networks.get(marketplace);
                adapter.configure(new AdapterConfiguration(settings != null ? settings : Collections.<String, String>emptyMap()), contextRef);
                secondaryAdapters.put(marketplace, adapter);
            }
        }
    }

    /**
     * An ad type other than the three listed still adds the value to allNetworks, just to no
     * per-type set.
     */
    private static void add(NetworkSets sets, Placement placement, String value) {
        Set<String> set;
        switch (placement.adType) {
            case INTERSTITIAL:
                set = sets.interstitialNetworks;
                break;
            case REWARDED:
                set = sets.rewardedNetworks;
                break;
            case BANNER:
                set = sets.bannerNetworks;
                break;
            default:
                set = null;
        }
        if (set != null) {
            set.add(value);
        }
        sets.allNetworks.add(value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static NetworkAdapter createAdapter(String canonicalName) {
        // A name that Network does not know gives null, and the network gets a warning and no
        // adapter.
        Network network = Network.fromCanonicalName(canonicalName);
        if (network == null) {
            Logger.warn("AdapterPool - unknown network " + canonicalName + " in the configuration");
            return null;
        }
        try {
            Class<?> klass = Class.forName(network.getAdapterClassName());
            // A class that exists but is not a NetworkAdapter falls through to the same warning as
            // a missing class.
            if (NetworkAdapter.class.isAssignableFrom(klass)) {
                return NetworkAdapter.createAdapterFromKlass((Class<? extends NetworkAdapter>) klass);
            }
        } catch (ClassNotFoundException e) {
            // not on the classpath
        }
        Logger.warn("AdapterPool - no adapter for " + network.getMarketingName() + " (" + network.getAdapterClassName() + "), skipped");
        return null;
    }

    /**
     * Starts every adapter of the pool; each one that starts gets the user's GDPR consent.
     */
    public void start() {
        // Primary adapters start before secondary ones, and each gets consent right after its own
        // start.
        for (NetworkAdapter adapter : primaryAdapters.values()) {
            adapter.start();
            UserInfo.passGdprConsent(adapter);
        }
        for (NetworkAdapter adapter : secondaryAdapters.values()) {
            adapter.start();
            UserInfo.passGdprConsent(adapter);
        }
    }

    @Nullable
    public NetworkAdapter getAdapter(String canonicalName) {
        // The constructor never puts one name in both maps, because the marketplace goes into
        // secondaryAdapters only when it is absent from primaryAdapters.
        NetworkAdapter adapter = primaryAdapters.get(canonicalName);
        return adapter != null ? adapter : secondaryAdapters.get(canonicalName);
    }
}
