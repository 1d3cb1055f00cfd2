package com.fyber.fairbid.mediation.adapter;

import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the network adapter classes that are on the classpath.
 */
public final class AdapterScanner {

    private AdapterScanner() {
    }

    /**
     * The adapter class of each network whose adapter is present, in the order of {@link Network}.
     */
    @SuppressWarnings("unchecked")
    public static Iterable<Class<? extends NetworkAdapter>> getAdapterClasses() {
        List<Class<? extends NetworkAdapter>> classes = new ArrayList<>();
        // Follows the order of Network.values(). Classes that are absent, or are not
        // NetworkAdapter subclasses, are skipped without a warning.
        for (Network network : Network.values()) {
            try {
                // Class.forName also initializes the class it loads, so its static initializers
                // run here.
                Class<?> klass = Class.forName(network.getAdapterClassName());
                if (NetworkAdapter.class.isAssignableFrom(klass)) {
                    classes.add((Class<? extends NetworkAdapter>) klass);
                }
            } catch (ClassNotFoundException e) {
                // not on the classpath
            }
        }
        return classes;
    }
}
