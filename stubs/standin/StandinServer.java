/*
 * Stand-in for the SDK's back-end servers: a small HTTP server on a free localhost port. It serves the mediation
 * configuration for the requested app id from a data file (relative URLs in its "tracking" objects and its
 * "exchange_url" made absolute on this server), answers the exchange auction (see exchange()), serves the companion SDK's
 * remote configuration (see globalConfig()), takes the SDK's analytics events and tracking pings, and records every
 * request it receives.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandinServer implements Closeable {

    /** A request as received: method, path, decoded query parameters and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    /** A reply: status, body and extra headers. */
    public static final class Response {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new HashMap<>();

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Response json(int status, JSONObject body) {
            Response response = new Response(status, body.toString());
            response.headers.put("Content-Type", "application/json");
            return response;
        }

        public static Response error(int status, String message) {
            try {
                return json(status, new JSONObject().put("error", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An endpoint. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** The path of the configuration endpoint: GET with the query parameter app_id. */
    public static final String CONFIG_PATH = "/config";

    /** The path of the analytics events (POST, JSON). */
    public static final String EVENTS_PATH = "/events";
    /** The path prefix of the tracking pings (impression, click, completion). */
    public static final String TRACKING_PATH = "/track/";

    /** The path of the exchange auction (POST, JSON). */
    public static final String EXCHANGE_PATH = "/exchange";

    /** The path of the companion SDK's remote configuration: GET with the query parameter app_id. */
    public static final String GLOBAL_CONFIG_PATH = "/globalconfig";

    private final HttpServer server;
    private final JSONObject data;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private StandinServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route(CONFIG_PATH, this::config);
        route(EVENTS_PATH, request -> new Response(HttpURLConnection.HTTP_NO_CONTENT, ""));
        route(TRACKING_PATH, request -> new Response(HttpURLConnection.HTTP_OK, ""));
        route(EXCHANGE_PATH, this::exchange);
        route(GLOBAL_CONFIG_PATH, this::globalConfig);
        server.start();
    }

    /**
     * Starts a server for the data file, a JSON object of app id to that app's configuration, and enters every
     * network instance of the file in the stand-in networks' inventory, but those marked "unknown_to_network" (an id
     * the publisher configured that the network's dashboard lacks).
     */
    public static StandinServer start(Path dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        for (Iterator<String> apps = data.keys(); apps.hasNext(); ) {
            JSONArray placements = data.getJSONObject(apps.next()).getJSONArray("placements");
            for (int i = 0; i < placements.length(); i++) {
                JSONArray waterfall = placements.getJSONObject(i).getJSONArray("waterfall");
                for (int j = 0; j < waterfall.length(); j++) {
                    JSONObject instance = waterfall.getJSONObject(j);
                    if (instance.optBoolean("unknown_to_network")) {
                        continue;
                    }
                    Inventory.put(instance.getString("network"), Collections.singleton(instance.getString("instance_id")));
                }
            }
        }
        return new StandinServer(data);
    }

    /** Adds an endpoint; its requests are recorded like all others. */
    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> serve(exchange, handler));
    }

    /** The full URL of a path on this server. */
    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    /** Every request received so far, in order. */
    public List<Request> requests() {
        return Collections.unmodifiableList(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Response config(Request request) throws JSONException {
        String appId = request.query.get("app_id");
        if (appId == null) {
            return Response.error(HttpURLConnection.HTTP_BAD_REQUEST, "app_id is missing");
        }
        if (!data.has(appId)) {
            return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "unknown app id " + appId);
        }
        JSONObject config = new JSONObject(data.getJSONObject(appId).toString());
        absolutize(config);
        return Response.json(HttpURLConnection.HTTP_OK, config);
    }

    /** The app's "global_config" object of the data file, its feature properties by name, as {"properties": {...}}. */
    private Response globalConfig(Request request) throws JSONException {
        String appId = request.query.get("app_id");
        if (appId == null || !data.has(appId)) {
            return Response.error(HttpURLConnection.HTTP_NOT_FOUND, "unknown app id " + appId);
        }
        return Response.json(HttpURLConnection.HTTP_OK, new JSONObject().put("properties", data.getJSONObject(appId).optJSONObject("global_config")));
    }

    /**
     * Answers an auction request for the placement it names (app_id, unit_params.placement_id) from the placement's
     * "exchange" object in the data file: {"price": p} with either "markup" (an ad of "type" html, mraid or vast,
     * default html; "ad_timeout", if any, for its ad-timeout header) or "pmn" (the name of a network of the placement's
     * waterfall that bids; its markup carries that instance's bid token from the request), or {"status": s} to fail
     * with that status; "delay_ms" delays the answer.
     * Rules: no "exchange" object, or a "pmn" network that is not in the waterfall: no fill (204). A mediation bid
     * that won the waterfall (a fill) at a price (its instance_data "price") of at least p: TMN (returned ad type
     * 14) with this server's impression and click URLs. Otherwise the exchange's ad at p, with the headers
     * session-id (new per request), returned-ad-type (1 html, 2 mraid, 3 vast, 4 pmn), ad-network, ad-domain,
     * creative-id, campaign-id and ad-timeout.
     */
    private Response exchange(Request request) throws Exception {
        JSONObject auction = new JSONObject(request.body);
        String placementId = String.valueOf(auction.getJSONObject("unit_params").getInt("placement_id"));
        JSONObject placement = null;
        JSONArray placements = data.getJSONObject(auction.getString("app_id")).getJSONArray("placements");
        for (int i = 0; i < placements.length(); i++) {
            if (placementId.equals(String.valueOf(placements.getJSONObject(i).getInt("id")))) {
                placement = placements.getJSONObject(i);
            }
        }
        JSONObject offer = placement == null ? null : placement.optJSONObject("exchange");
        if (offer == null) {
            return new Response(HttpURLConnection.HTTP_NO_CONTENT, "");
        }
        Thread.sleep(offer.optLong("delay_ms"));
        if (offer.has("status")) {
            return Response.error(offer.getInt("status"), "exchange failure for placement " + placementId);
        }
        double price = offer.getDouble("price");
        JSONArray bids = auction.getJSONObject("mediation_auction_data").getJSONArray("mediation_bids");
        for (int i = 0; i < bids.length(); i++) {
            JSONObject bid = bids.getJSONObject(i);
            if (bid.optBoolean("winner") && bid.getJSONObject("instance_data").optDouble("price", 0) >= price) {
                return auctionReply(placementId, 14, bid.getJSONObject("instance_data").getDouble("price"), null, null, null);
            }
        }
        String pmn = offer.optString("pmn", null);
        if (pmn == null) {
            Response reply = auctionReply(placementId, 1 + Arrays.asList("html", "mraid", "vast").indexOf(offer.optString("type", "html")),
                    price, "exchange-demand", offer.getString("markup"), null);
            reply.headers.put("ad-domain", "advertiser.example");
            reply.headers.put("creative-id", "creative-" + placementId);
            reply.headers.put("campaign-id", "campaign-" + placementId);
            if (offer.has("ad_timeout")) {
                reply.headers.put("ad-timeout", offer.getString("ad_timeout"));
            }
            return reply;
        }
        JSONArray waterfall = placement.getJSONArray("waterfall");
        for (int i = 0; i < waterfall.length(); i++) {
            if (pmn.equals(waterfall.getJSONObject(i).getString("network"))) {
                return auctionReply(placementId, 4, price, pmn, pmnMarkup(auction, waterfall.getJSONObject(i).getString("instance_id")), pmn);
            }
        }
        return new Response(HttpURLConnection.HTTP_NO_CONTENT, "");
    }

    /**
     * A PMN fill's markup: a bid id and, as "ext_data", the bid token (pmn_session) that the request's PMN bid for the
     * instance carries ("" when it has none).
     */
    private static String pmnMarkup(JSONObject auction, String instanceId) throws JSONException {
        JSONArray pmnBids = auction.getJSONObject("mediation_auction_data").optJSONArray("");
        String token = "";
        for (int i = 0; pmnBids != null && i < pmnBids.length(); i++) {
            if (instanceId.equals(pmnBids.getJSONObject(i).optString("pmn_placement"))) {
                token = pmnBids.getJSONObject(i).optString("pmn_session");
            }
        }
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("ext_data", token).toString();
    }

    private Response auctionReply(String placementId, int returnedAdType, double price, String network, String markup,
                                  String pmn) throws JSONException {
        String sessionId = UUID.randomUUID().toString();
        JSONObject body = new JSONObject()
                .put("auction", new JSONObject().put("id", sessionId).put("pricing_value", price))
                .put("impression", url(TRACKING_PATH + "impression?placement=" + placementId + "&source=exchange"))
                .put("click", url(TRACKING_PATH + "click?placement=" + placementId + "&source=exchange"))
                .put("completion", url(TRACKING_PATH + "completion?placement=" + placementId + "&source=exchange"));
        if (markup != null) {
            body.put("ad", new JSONObject().put("markup", markup));
        }
        if (pmn != null) {
            body.put("pmn", new JSONObject().put("pmn_id", pmn));
        }
        Response reply = Response.json(HttpURLConnection.HTTP_OK, body);
        reply.headers.put("session-id", sessionId);
        reply.headers.put("returned-ad-type", String.valueOf(returnedAdType));
        if (network != null) {
            reply.headers.put("ad-network", network);
        }
        return reply;
    }

    private void absolutize(Object node) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                absolutize(((JSONArray) node).get(i));
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if ("exchange_url".equals(key) && object.getString(key).startsWith("/")) {
                    object.put(key, url(object.getString(key)));
                    continue;
                }
                JSONObject tracking = "tracking".equals(key) ? object.optJSONObject(key) : null;
                if (tracking == null) {
                    absolutize(object.get(key));
                    continue;
                }
                for (Iterator<String> kinds = tracking.keys(); kinds.hasNext(); ) {
                    String kind = kinds.next();
                    String value = tracking.optString(kind);
                    if (value.startsWith("/")) {
                        tracking.put(kind, url(value));
                    }
                }
            }
        }
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                parseQuery(exchange.getRequestURI().getRawQuery()), new HashMap<>(exchange.getRequestHeaders()),
                read(exchange.getRequestBody()));
        requests.add(request);
        Response response;
        try {
            response = handler.handle(request);
        } catch (Exception e) {
            response = Response.error(HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e));
        }
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        response.headers.forEach((key, value) -> exchange.getResponseHeaders().set(key, value));
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
