/*
 * Selects the HTTP response headers whose names match an event field's key and returns their
 * values in a new map keyed by that field key.
 */
package com.fyber.fairbid.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.inneractive.sdk.events.EventField;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MediationEvent {

    private MediationEvent() {
    }

    /**
     * The response headers that are event fields, by event-field key (header names compared ignoring case).
     */
    @NonNull
    public static Map<String, String> fromHeaders(@Nullable Map<String, String> headers) {
        // Null headers give an empty map, never null.
        Map<String, String> fields = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                for (EventField field : EventField.values()) {
                    // Header names are lower-cased with the English locale before the comparison,
                    // so only lower-case field keys can match. Headers with a null name are
                    // skipped, and headers that differ only in case overwrite one another in
                    // iteration order.
                    if (header.getKey() != null && field.key.equals(header.getKey().toLowerCase(Locale.ENGLISH))) {
                        fields.put(field.key, header.getValue());
                    }
                }
            }
        }
        return fields;
    }
}
