package com.fyber.fairbid.http;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a request URL from a base URL and query parameters.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * Appends the URL-encoded params to the base URL; entries with a null value are left out. The scheme is used
     * only when the base URL has none of its own.
     */
    @NonNull
    public static URL buildUrl(@NonNull String baseUrl, @NonNull Map<String, String> params, @NonNull String scheme) throws MalformedURLException {
        StringBuilder url = new StringBuilder(baseUrl.contains("://") ? baseUrl : scheme + "://" + baseUrl);
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Params follow the map's iteration order.
            if (param.getValue() != null) {
                url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                separator = '&';
            }
        }
        return new URL(url.toString());
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Unreachable in practice: every Java platform must support UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
