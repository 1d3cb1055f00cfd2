/*
 * Returns a User-Agent value from IAConfigManager once FairBid has started, and an empty string
 * before that, which HttpConnection treats as no header.
 */
package com.fyber.fairbid.http.request;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Logger;
import com.fyber.inneractive.sdk.config.IAConfigManager;

public final class DefaultUserAgentProvider implements UserAgentProvider {

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public final String getUserAgent() {

        if (FairBid.hasStarted()) {
            // Wait for up to 25 iterations, which is 2.5 seconds, for the user agent to be obtained
            for (int i = 0; !IAConfigManager.e().d.get() && i < 25; i++) {
                try {
                    // Sleeps 100 ms per pass, and the loop ends early once the flag read through
                    // IAConfigManager.e().d turns true.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt status and stops waiting, but the value is still read
                    // and returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return IAConfigManager.e().a();
        } else {
            Logger.debug("DefaultUserAgentProvider - Not possible to add User-Agent to the header request because the SDK is not initialized yet");
            return "";
        }
    }
}
