package com.fyber.fairbid.http.response;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the http upstream response to be parsed and consumed by any
 * layer bigger than the transport one
 *
 * @param <V> the type of the body of the response. If this class is being
 *            used without a processed response as part of the results this can be ignored
 */
public final class HttpResponse<V> {
    public final int statusCode;
    public final Map<String, List<String>> headers;
    public final String statusText;
    public final V data;

    /**
     * Builder fields are read once here, so later builder changes do not alter a built response;
     * the headers map itself is shared by reference.
     */
    private HttpResponse(@NonNull final Builder<V> builder) {
        this.statusCode = builder.statusCode;
        this.headers = builder.headers;
        this.statusText = builder.statusText;
        this.data = builder.data;
    }

    public static final class Builder<V> {
        public int statusCode;
        /**
         * Defaults keep headers and statusText non-null unless a caller assigns null; statusCode
         * defaults to 0 and data to null.
         */
        public Map<String, List<String>> headers = Collections.emptyMap();
        public String statusText = "";
        public V data;

        public final com.fyber.fairbid.http.response.HttpResponse<V> build() {
            return new com.fyber.fairbid.http.response.HttpResponse<>(this);
        }
    }
}
