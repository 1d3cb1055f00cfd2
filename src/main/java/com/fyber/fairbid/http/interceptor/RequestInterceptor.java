package com.fyber.fairbid.http.interceptor;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Called once per build(), after the method is chosen. The params map passed in is the one later
 * turned into the query string, and the headers map may be immutable.
 */
public interface RequestInterceptor {


    /**
     * Intercepts an URL before the HTTP request is made.
     *
     * @param method the HTTP method (GET or POST).
     * @param url the base URL where the HTTP request will be made.
     * @param headers the HTTP headers associated with the request.
     * @param params the parameters associated with the HTTP request.
     * @param body the body that'll be passed with the request.
     *
     * @return the intercepted URL that'll be used in the HTTP request. If no
     * interceptation is required, the base URL will be returned.
     */
    @NonNull
    String interceptUrl(@NonNull String method, @NonNull String url, @NonNull Map<String, String> headers, @NonNull Map<String, String> params, @NonNull String body);

}
