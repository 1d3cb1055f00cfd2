package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One network's part of the mediation configuration: its settings (app id, keys, ...) and, per ad type, the
 * instance ids that the placements' waterfalls name for it.
 */
public final class AdapterConfiguration {

    /**
     * Network settings as text. A key that is not present reads as null.
     */
    private final Map<String, String> values;
    public final NetworkSets networkSets = new NetworkSets();
    /**
     * Filled by AdapterPool while it reads the waterfalls. It is package-private so that only the
     * pool adds ids.
     */
    final Set<String> programmaticIds = new HashSet<>();

    AdapterConfiguration(@NonNull Map<String, String> values) {
        this.values = values;
    }

    @Nullable
    public String getValue(@NonNull String key) {
        return values.get(key);
    }

    /**
     * True when the instance appears in a waterfall as a programmatic instance.
     */
    public boolean isProgrammatic(String instanceId) {
        return programmaticIds.contains(instanceId);
    }
}
