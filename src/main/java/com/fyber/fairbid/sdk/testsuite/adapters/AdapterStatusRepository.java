/*
 * Holds a lazily created singleton list of per-network integration statuses for the test suite and
 * posts them to the TestSuiteMessenger handler. The constructor builds one status per scanned
 * adapter, leaving out the marketplace adapter. It also subscribes configCallback to the mediation
 * configuration future and re-subscribes whenever a new configuration is announced. configCallback
 * and ActivityStatusUpdater both update the status objects in place, then call publishStatuses,
 * which posts the filtered list and a health summary.
 */
package com.fyber.fairbid.sdk.testsuite.adapters;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.adapter.AdapterScanner;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdapterStatusRepository {
    final Handler handler = TestSuiteMessenger.handler;
    final List<NetworkAdapter> adapters = new ArrayList<>();
    final List<AdapterStatus> statuses = new ArrayList<>();
    /**
     * Set by ActivityStatusUpdater after its one-time activity scan.
     */
    boolean activitiesChecked = false;

    public final ExecutorService executor;

    private static AdapterStatusRepository instance = null;

    final SettableFuture.Listener<MediationConfig> configCallback = new SettableFuture.Listener<MediationConfig>() {
        @Override
        public final void onComplete(final MediationConfig mediationConfig, final Throwable error) {
            // A null configuration only logs and leaves statuses as they were. Otherwise every
            // configured flag is cleared first, so an adapter missing from the new configuration
            // ends up unconfigured.
            if (mediationConfig != null) {
                for (final AdapterStatus status : statuses) {
                    status.configured = false;
                }

                final AdapterPool pool = mediationConfig.getAdapterPool();
                final List<NetworkAdapter> networkAdapters = new ArrayList<>(pool.primaryAdapters.values());
                networkAdapters.addAll(pool.secondaryAdapters.values());

                boolean anyConfigured = false;

                for (int i = 0; i < networkAdapters.size(); i++) {
                    final NetworkAdapter adapter = networkAdapters.get(i);
                    final AdapterStatus status = findStatus(adapter.getMarketingName());
                    if (status != null) {
                        // An adapter counts as configured when it has any configuration object;
                        // without available credentials an empty list replaces any earlier one.
                        final boolean is_configured = adapter.getConfiguration() != null;
                        anyConfigured |= is_configured;
                        status.configured = is_configured;
                        status.credentialsFound = adapter.areCredentialsAvailable();
                        status.credentials = (status.credentialsFound ? adapter.getCredentialsInfo() : Collections.<String>emptyList());
                    } else {
                        // The marketplace adapter has no status row but still counts toward
                        // anyConfigured.
                        if (isMarketplaceAdapter(adapter)) {
                            anyConfigured |= adapter.getConfiguration() != null;
                        }
                    }
                }

                publishStatuses();

                // Message 6 is posted only when at least one adapter, marketplace included, has a
                // configuration.
                if (anyConfigured) {
                    handler.sendEmptyMessage(6);
                }
            } else {
                Logger.error("AdapterStatusRepository - Error while retrieving mediate configuration");
            }
        }
    };

    private AdapterStatusRepository() {
        executor = Executors.newCachedThreadPool();
        for (final Class klass : AdapterScanner.getAdapterClasses()) {
            final NetworkAdapter adapter = NetworkAdapter.createAdapterFromKlass(klass);
            // Leaving the marketplace adapter out of the list makes findStatus return null for it.
            if (isMarketplaceAdapter(adapter)) {
                continue;
            }

            adapters.add(adapter);
        }

        for (final NetworkAdapter adapter : adapters) {
            // The version is read only for SDKs present on the classpath; absent ones get an empty
            // string.
            final String version = (adapter.isOnBoard() ? adapter.getMarketingVersion() : "");
            statuses.add(new AdapterStatus(
                    adapter.isOnBoard(),
                    adapter.getNetwork(),
                    adapter.getMarketingName(),
                    adapter.getClass(),
                    adapter.getIconResource(),
                    version));
        }

        // Sort the statuses by marketing name
        Collections.sort(statuses, new Comparator<AdapterStatus>() {
            @Override
            public final int compare(final AdapterStatus first, final AdapterStatus second) {
                // String.compareTo is case-sensitive, so uppercase initials sort before lowercase
                // ones.
                return first.marketingName.compareTo(second.marketingName);
            }
        });

        final MediateEndpointRequester mediateEndpointRequester = MediationManager.getInstance().mediateEndpointRequester;
        // Listening on the current future covers an already loaded configuration, and the listener
        // below re-attaches to the future each time a new one is announced. Callbacks run on the
        // cached thread pool, not the main thread.
        mediateEndpointRequester.configurationCacheFuture.addListener(configCallback, executor);

        mediateEndpointRequester.addConfigurationListener(new Runnable() {
            @Override
            public final void run() {
                mediateEndpointRequester.configurationCacheFuture.addListener(configCallback, executor);
            }
        });
    }

    public static synchronized AdapterStatusRepository getInstance() {
        if (instance == null) {
            instance = new AdapterStatusRepository();
        }

        return instance;
    }

    private static boolean isMarketplaceAdapter(@NonNull final NetworkAdapter adapter) {
        return adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName());
    }

    public final void publishStatuses() {
        final List<AdapterStatus> statusesToInclude = new LinkedList<>();
        int missing_integrations = 0;
        for (final AdapterStatus status : statuses) {
            // Only configured or SDK-integrated networks are published, and the unhealthy count
            // covers just those: 3 included statuses with 1 unhealthy give message 2 with arg1 = 1
            // and arg2 = 3.
            final boolean include = (status.configured || status.sdkIntegrated);
            if (include) {
                statusesToInclude.add(status);
                if (!status.isHealthy()) {
                    missing_integrations++;
                }
            }
        }

        Message message = handler.obtainMessage(1);
        // Message 1 carries the included statuses as a read-only view, in name order.
        message.obj = Collections.unmodifiableList(statusesToInclude);
        handler.sendMessage(message);
        message = handler.obtainMessage(2, missing_integrations, statusesToInclude.size());
        handler.sendMessage(message);
    }

    @Nullable
    public final AdapterStatus findStatus(String marketingName) {
        for (final AdapterStatus status : statuses) {
            if (status.marketingName.equals(marketingName)) {
                return status;
            }
        }
        return null;
    }
}
