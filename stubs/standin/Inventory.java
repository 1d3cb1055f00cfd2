/*
 * Stand-in: the ad inventory of the stand-in ad networks in stubs/. A real network serves the placements that the
 * publisher set up on its dashboard, the same ids the publisher enters in the mediation configuration; here the
 * stand-in server fills this from the configuration data file it serves, and the stand-in networks look ids up in it.
 */
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Inventory {
    private static final Map<String, Set<String>> IDS = new ConcurrentHashMap<>();

    private Inventory() {
    }

    public static void put(String network, Collection<String> ids) {
        IDS.computeIfAbsent(key(network), k -> ConcurrentHashMap.newKeySet()).addAll(ids);
    }

    public static boolean has(String network, String id) {
        Set<String> ids = IDS.get(key(network));
        return id != null && ids != null && ids.contains(id);
    }

    public static Set<String> ids(String network) {
        Set<String> ids = IDS.get(key(network));
        return ids == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(ids));
    }

    private static String key(String network) {
        return network.toLowerCase(Locale.ENGLISH);
    }
}
