/*
 * Adapts an exchange AdResponse's headers and markup to the ResponseData interface, so that a
 * ResponseParser can read them in handleVampResponse.
 */
package com.fyber.fairbid.sdk.adapters;

import com.fyber.inneractive.sdk.network.ResponseData;

import java.util.Map;

final class ExchangeResponseData implements ResponseData {

    private final ExchangeAdapter adapter;
    private final Map headers;
    private final String markup;

    ExchangeResponseData(
            final ExchangeAdapter adapter,
            final Map headers,
            final String markup) {
        this.adapter = adapter;
        this.headers = headers;
        this.markup = markup;
    }

    /**
     * @return The response's headers map object
     */
    @Override
    public final Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return A string buffer holding the ad markup
     */
    @Override
    public final StringBuffer getBody() {
        // A new buffer on each call, so changes made by a caller do not reach the stored markup.
        return new StringBuffer(markup);
    }
}
