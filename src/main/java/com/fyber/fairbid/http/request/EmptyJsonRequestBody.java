/*
 * Supplies an empty body with a JSON content type, and HttpClient takes an empty body as the
 * signal to send GET instead of POST.
 */
package com.fyber.fairbid.http.request;

public final class EmptyJsonRequestBody implements RequestBody {

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getContentType() {
        return "application/json; charset=UTF-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getBody() {
        return "";
    }
}
