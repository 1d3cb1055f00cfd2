package com.fyber.fairbid.http.request;

import androidx.annotation.NonNull;

/**
 * Implementations may return an empty value, which sends no User-Agent header.
 */
public interface UserAgentProvider {

    /**
     * @return a user agent to be sent in the http request as a header
     */
    @NonNull
    String getUserAgent();

}
