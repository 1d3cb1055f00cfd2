/*
 * Resumes an exchange fetch that had to wait for the SDK configuration.
 * ExchangeAdapter.performNetworkFetch registers it before calling loadConfiguration. On the first
 * callback it unregisters itself, then either passes the fetch options and future to
 * handleVampResponse or fails the future with NoExchangeConfigurationException.
 */
package com.fyber.fairbid.sdk.adapters;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.inneractive.sdk.config.IAConfigManager;

final class ConfigReadyListener implements IAConfigManager.OnConfigurationReadyAndValidListener {

    private final ExchangeAdapter adapter;
    private final FetchOptions options;
    private final SettableFuture future;

    ConfigReadyListener(
            final ExchangeAdapter adapter,
            final FetchOptions options,
            final SettableFuture future) {
        this.adapter = adapter;
        this.options = options;
        this.future = future;
    }

    @Override
    public final void onConfigurationReadyAndValid(final IAConfigManager iaConfigManager,
                                             final boolean isValid,
                                             final Exception exception) {
        // Removing the listener first makes it fire once, so a later configuration event cannot
        // complete the same future a second time.
        IAConfigManager.removeListener(this);

        // Validity is read again from IAConfigManager rather than from the isValid argument.
        if (IAConfigManager.isConfigurationValid()) {
            adapter.handleVampResponse(options, future);
        } else {
            future.setException(new ExchangeAdapter.NoExchangeConfigurationException());
        }
    }
}
