package com.fyber.fairbid.http.response;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Callback contract for one HTTP call. process turns the body stream into V, onSuccess receives
 * that value, and onError receives the raw body and the cause.
 */
public interface ResponseHandler<V> {

    /**
     * Response from the http call.
     *
     * @param httpResponse - the response handled by the lib
     */
    void onSuccess(final int statusCode, final Map<String, List<String>> headers, final V httpResponse);

    /**
     * Response from the http call.
     *
     * @param body - the response sent by the upstream
     */
    void onError(final int statusCode, final Map<String, List<String>> headers, final String body, final Exception e);

    /**
     * @param inputStream - the response sent by the upstream
     * @return the data created from the input stream
     * @throws Exception in any case the processing fails
     */
    V process(final InputStream inputStream) throws Exception;

}
