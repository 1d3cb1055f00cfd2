/*
 * Stand-in for the companion ad SDK's analytics event (com.fyber.inneractive.sdk.events.Event). send() posts the
 * event as JSON, on a background thread, to the URL in the system property fairbid.events.endpoint (nothing is
 * sent while it is unset): {"event": type name, "timestamp": ms, "params": {...}, "ad": {...} (when known)}.
 */
package com.fyber.inneractive.sdk.events;

import com.fyber.inneractive.sdk.k.e;
import com.fyber.inneractive.sdk.response.AdResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Event {

    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ia-events");
        thread.setDaemon(true);
        return thread;
    });

    private Event() {
    }

    public static class Params {
        final Map<String, Object> values = new LinkedHashMap<>();

        public Params put(String key, Object value) {
            values.put(key, value);
            return this;
        }
    }

    public static class Builder {
        private final String type;
        private final AdResponse ad;
        private Params params = new Params();

        public Builder(EventType type, Object request, AdResponse ad) {
            this(type, ad);
        }

        protected Builder(Enum<?> type, AdResponse ad) {
            this.type = type.name();
            this.ad = ad;
        }

        public Builder withParams(Params params) {
            this.params = params;
            return this;
        }

        public void send() {
            final String endpoint = System.getProperty("fairbid.events.endpoint");
            if (endpoint == null || endpoint.isEmpty()) {
                return;
            }
            final String body;
            try {
                body = toJson().toString();
            } catch (JSONException ex) {
                return;
            }
            SENDER.execute(() -> post(endpoint, body));
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("event", type);
            json.put("timestamp", System.currentTimeMillis());
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> entry : params.values.entrySet()) {
                values.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
            json.put("params", values);
            if (ad instanceof e) {
                e model = (e) ad;
                JSONObject adJson = new JSONObject();
                adJson.put("impression_id", JSONObject.wrap(model.a()));
                adJson.put("demand_source", JSONObject.wrap(model.b()));
                adJson.put("content_id", JSONObject.wrap(model.d));
                adJson.put("unit_display_type", JSONObject.wrap(model.q == null ? null : model.q.name()));
                adJson.put("returned_ad_type", model.h_3);
                json.put("ad", adJson);
            }
            return json;
        }

        private static void post(String endpoint, String body) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
                connection.getResponseCode();
            } catch (Exception ex) {
                // analytics are best effort: a failed post is dropped
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
