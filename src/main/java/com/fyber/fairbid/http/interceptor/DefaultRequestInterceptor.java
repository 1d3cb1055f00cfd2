/*
 * Leaves every request URL unchanged and ignores the method, headers, params and body; HttpClient
 * uses it until another interceptor is set.
 */
package com.fyber.fairbid.http.interceptor;

import androidx.annotation.NonNull;

import java.util.Map;

public final class DefaultRequestInterceptor implements RequestInterceptor {


    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public final String interceptUrl(@NonNull String method, @NonNull String url, @NonNull Map<String, String> headers, @NonNull Map<String, String> params, @NonNull String body) {
        return url;
    }
}
