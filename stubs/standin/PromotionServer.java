/*
 * Stand-in for the promotion server that the library in com.veldanix.promotion loads promotions and squares from.
 * It keeps a catalog of apps; an app that asks (by its package name) gets a cross-promotion for the next app of the
 * catalog: its title, an image made here, a store link and, if the catalog has one, a video. A missing or unknown
 * package gets an error status.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class PromotionServer implements AutoCloseable {
    private static final int PROMOTION_IMAGE_SIZE = 480;
    private static final int SQUARE_IMAGE_SIZE = 128;

    private final HttpServer server;
    private final Map<String, String[]> catalog = new LinkedHashMap<>(); // package -> {title, video URL or null}

    private PromotionServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address on a free port, with an empty catalog. */
    public static PromotionServer start() throws IOException {
        PromotionServer promotions = new PromotionServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        promotions.server.createContext("/promotion", exchange -> promotions.answerPromotion(exchange, false));
        promotions.server.createContext("/square", exchange -> promotions.answerPromotion(exchange, true));
        promotions.server.createContext("/image", promotions::answerImage);
        promotions.server.start();
        return promotions;
    }

    /** Adds an app to the catalog; videoUrl is its promotion video, or null for an image promotion. */
    public synchronized PromotionServer add(String packageName, String title, String videoUrl) {
        catalog.put(packageName, new String[] {title, videoUrl});
        return this;
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answerPromotion(HttpExchange exchange, boolean square) throws IOException {
        String app = query(exchange, "app");
        if (app == null) {
            send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "application/json", error("missing app"));
            return;
        }
        String promoted;
        String[] entry;
        boolean known;
        synchronized (this) {
            known = catalog.containsKey(app);
            promoted = promotedFor(app);
            entry = promoted == null ? null : catalog.get(promoted);
        }
        if (promoted == null) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "application/json", error(known ? "nothing to promote" : "unknown app"));
            return;
        }
        int size = square ? SQUARE_IMAGE_SIZE : PROMOTION_IMAGE_SIZE;
        StringBuilder json = new StringBuilder("{")
                .append("\"package\":").append(quote(promoted))
                .append(",\"title\":").append(quote(entry[0]))
                .append(",\"image\":").append(quote(url() + "/image?app=" + encode(promoted) + "&size=" + size))
                .append(",\"click\":").append(quote("market://details?id=" + promoted));
        if (!square && entry[1] != null)
            json.append(",\"video\":").append(quote(entry[1]));
        send(exchange, HttpURLConnection.HTTP_OK, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app after the asking one in the catalog, going round; null if the asker is unknown or alone. */
    private String promotedFor(String app) {
        if (!catalog.containsKey(app))
            return null;
        List<String> apps = new ArrayList<>(catalog.keySet());
        String next = apps.get((apps.indexOf(app) + 1) % apps.size());
        return next.equals(app) ? null : next;
    }

    /** A square PNG in a colour taken from the package name. */
    private void answerImage(HttpExchange exchange) throws IOException {
        String app = query(exchange, "app");
        boolean known;
        synchronized (this) {
            known = app != null && catalog.containsKey(app);
        }
        if (!known) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "application/json", error("unknown app"));
            return;
        }
        int size;
        try {
            size = Math.max(1, Math.min(1024, Integer.parseInt(String.valueOf(query(exchange, "size")))));
        } catch (NumberFormatException e) {
            size = SQUARE_IMAGE_SIZE;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(app.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, HttpURLConnection.HTTP_OK, "image/png", png.toByteArray());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
