package com.fyber.fairbid.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.TreeMap;
import java.util.List;
import java.util.Map;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * One value per header, the first, leaving out the status line (the null key); names are looked up ignoring case.
     */
    @NonNull
    public static Map<String, String> flattenHeaders(@Nullable Map<String, List<String>> headers) {
        // Keys are case-insensitive: when two header names differ only by case, the one iterated
        // later replaces the earlier.
        Map<String, String> flat = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // Headers with a null or empty value list are left out.
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                    flat.put(header.getKey(), header.getValue().get(0));
                }
            }
        }
        return flat;
    }
}
