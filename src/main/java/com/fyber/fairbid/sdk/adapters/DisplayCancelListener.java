/*
 * Cancels a banner's AdDisplay when its first display event is not a success; ExchangeAdapter
 * attaches it to that display's first-event future.
 */
package com.fyber.fairbid.sdk.adapters;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;

final class DisplayCancelListener implements SettableFuture.ResultListener {

    private final ExchangeAdapter adapter;
    private final AdDisplay display;

    DisplayCancelListener(
            final ExchangeAdapter adapter,
            final AdDisplay display) {
        this.adapter = adapter;
        this.display = display;
    }

    @Override
    public final void onComplete(final Object value, final Throwable error) {
        final DisplayResult result = ((DisplayResult) value);

        // A missing result is handled the same as an unsuccessful one.
        if (result == null || !result.isSuccess) {
            display.cancel();
        }
    }
}
