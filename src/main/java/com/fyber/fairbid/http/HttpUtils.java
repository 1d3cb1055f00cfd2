package com.fyber.fairbid.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * One value per header, the first, leaving out the status line (the null key).
     */
    @NonNull
    public static Map<String, String> flattenHeaders(@Nullable Map<String, List<String>> headers) {
        Map<String, String> flat = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                    flat.put(header.getKey(), header.getValue().get(0));
                }
            }
        }
        return flat;
    }
}
