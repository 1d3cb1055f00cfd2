package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared helpers of the promotion library: the app's package name and the calls to the promotion
 * server, made on a background thread with their results handed back on the main thread.
 */
public class Utils
{
    /** System property holding the base URL of the promotion server. */
    static final String ENDPOINT_PROPERTY = "veldanix.promotion.endpoint";

    /**
     * The limit applies to the connect and to each read separately, so a slow download can take
     * well over 10 s in total.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * A single thread runs promotion and square requests one after another, so a slow download
     * delays the next request.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }

    static void runInBackground(Runnable task)
    {
        background.execute(task);
    }

    static void runOnMainThread(Runnable task)
    {
        // Tasks posted through separate Handlers on the main looper still run in posting order.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * GETs {endpoint}/{path}?app={package} and parses the answer; a missing endpoint setting, a
     * status other than 200 or a body that is not a JSON object all fail with an IOException.
     */
    static JSONObject requestJson(Context context, String path) throws IOException
    {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null || endpoint.isEmpty())
            throw new IOException("Promotion server not set (" + ENDPOINT_PROPERTY + ")");
        // Trailing slashes are stripped, so "x/" and "x//" both give "x/promotion?app=…". The
        // package name is URL-encoded.
        String url = endpoint.replaceAll("/+$", "") + "/" + path + "?app=" + encode(getPackageName(context));
        try
        {
            // The body is read as UTF-8 whatever the response headers say.
            return new JSONObject(new String(download(url), "UTF-8"));
        }
        catch (JSONException e)
        {
            // Wrapped as an IOException so callers catch a single type. The URL is kept in the
            // message.
            throw new IOException("Bad answer from " + url, e);
        }
    }

    static byte[] download(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try
        {
            int status = connection.getResponseCode();
            // Any other status, 204 included, fails before the body is read.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status + " from " + url);
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                return out.toByteArray();
            }
        }
        finally
        {
            // Runs on every path, the status error included.
            connection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(value, "UTF-8");
    }
}
