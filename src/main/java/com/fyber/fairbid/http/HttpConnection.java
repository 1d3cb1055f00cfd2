package com.fyber.fairbid.http;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fyber.fairbid.http.request.UserAgentProvider;
import com.fyber.fairbid.http.response.HttpResponse;
import com.fyber.fairbid.http.response.ResponseHandler;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.io.StreamReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

/**
 * Each call() opens a new connection but keeps it in an instance field, so one instance should not
 * run concurrently.
 */
public final class HttpConnection<V> implements Callable {

    private final URL url;
    private final String body;
    private final String contentType;
    private final Map<String, String> headers;
    private final ResponseHandler<V> responseHandler;
    private final boolean useCookies;
    private final UserAgentProvider userAgentProvider;

    /**
     * Overwritten by every doRequest and disconnected in its finally block.
     */
    private HttpURLConnection connection;

    /**
     * Creates a new <code>HttpConnection</code> with the provided arguments.
     *
     * <p>This constructor will not validate the information nor perform any actions with the provided
     * data, it just assigns the result to the corresponding internal field.</p>
     *
     * @param builder a builder copy.
     */
    private HttpConnection(@NonNull ConnectionBuilder<V> builder) {
        this.url = builder.url;
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.headers = builder.headers;
        this.responseHandler = builder.responseHandler;
        this.useCookies = builder.useCookies;
        this.userAgentProvider = builder.userAgentProvider;
    }

    /**
     * Performs the request to the path and with the parameters provided by
     * the {@link HttpClient.RequestBuilder} and passes the result to the corresponding
     * {@link ResponseHandler}, if any.
     *
     * <ul>
     * <li>If the response code is between 200 and 299 (both included), then
     * <code>onSuccess</code> will be executed.</li>
     * <li>Otherwise, <code>onError</code> will be executed with the corresponding data.</li>
     * <li>If the handler throws, <code>onError</code> will be executed with 404 as the response code.</li>
     * </ul>
     *
     * @return <code>V</code> the type declared when the request is instantiated containing
     * all the information received from the request.
     * @throws IOException When closing a stream of the connection fails.
     */
    @WorkerThread
    private HttpResponse<V> execute() throws IOException {

        // doRequest reports failures through the response; it throws only when closing a stream
        // fails.
        HttpResponse<V> response = doRequest();

        try {
            if (responseHandler != null) {
                // Any 2xx status counts as success.
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    responseHandler.onSuccess(response.statusCode, response.headers, response.data);
                } else {
                    responseHandler.onError(
                            response.statusCode,
                            response.headers,
                            response.statusText,
                            new Exception(
                                    "Request was not successful"));
                }
            }
        }
        catch (Exception ex) {
            Logger.error("HttpConnection - An error occurred, aborting the request... - " + ex.getMessage(), ex);
            // Any exception from onSuccess, onError or the status handling is reported as a 404
            // with empty headers. The handler is non-null here because the exception can only come
            // from inside the null check. If this onError throws, the exception propagates out of
            // call().
            responseHandler.onError(HttpURLConnection.HTTP_NOT_FOUND, Collections.<String, List<String>>emptyMap(), "Error retrieving network response", ex);
        }

        return response;
    }

    /**
     * Returns an empty list for a missing header so callers can use addAll and contains without
     * null checks.
     */
    @NonNull
    private static List<String> getHeaderValues(@NonNull Map<String, List<String>> headers, @NonNull String key) {

        List<String> headerValues = headers.get(key);

        if (headerValues == null) {
            headerValues = Collections.emptyList();
        }

        return headerValues;
    }

    /**
     * Cookies are stored under the full URL string. The store is flushed even when the list is
     * empty: with flush() on API 21 and later, and with CookieSyncManager before that.
     */
    @SuppressWarnings("deprecation")
    private static void storeCookies(@NonNull URL url, @NonNull List<String> cookies) {

        CookieManager cookieManager = CookieManager.getInstance();

        String urlString = url.toString();

        for (String cookie : cookies) {
            cookieManager.setCookie(urlString, cookie);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

    }

    /**
     * Performs the request to the path and with the parameters provided by the
     * {@link HttpClient.RequestBuilder}.
     *
     * <p>{@link HttpResponse} will contain all the information returned from the request,
     * such as, response code, status text, body and headers.</p>
     *
     * <p>If the <code>ResponseHandler</code> is not <code>null</code>, the <code>process</code>
     * method will be executed with the body {@link InputStream}, which will be decompressed if the
     * <code>Content-Encoding</code> from the response is <code>gzip</code>.</p>
     *
     * @return A {@link HttpResponse} with all the body and request information
     * @throws IOException When closing a stream of the connection fails.
     */
    @NonNull
    private HttpResponse<V> doRequest() throws IOException {

        // A null URL means the URL could not be built; the response builder is returned with no
        // fields set.
        if (this.url == null) {
            //noinspection ConstantConditions
            return new HttpResponse.Builder<V>().build();
        }

        HttpResponse.Builder<V> responseBuilder = new HttpResponse.Builder<>();

        InputStream responseInputStream = null;

        try {
            this.connection = (HttpURLConnection) this.url.openConnection();

            // Both connection and read timeout are 60 seconds
            this.connection.setConnectTimeout(60 * 1000);
            // Both the connect and read timeouts are 60,000 ms.
            this.connection.setReadTimeout(60 * 1000);

            // The provider may block; DefaultUserAgentProvider can wait up to 2.5 s. An empty
            // value sends no User-Agent.
            if (this.userAgentProvider != null) {
                String userAgent = this.userAgentProvider.getUserAgent();
                if (!TextUtils.isEmpty(userAgent)) {
                    this.connection.setRequestProperty("User-Agent", userAgent);
                }
            }

            if (!TextUtils.isEmpty(this.contentType)) {
                this.connection.setRequestProperty("Content-Type", this.contentType);
            }

            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                // Appends the given field and value to the HTTP header request
                String value = header.getValue();
                // A null header value is sent as an empty string.
                if (value == null) {
                    value = "";
                }
                // addRequestProperty appends, so a User-Agent or Content-Type entry in this map is
                // sent in addition to the value set above.
                this.connection.addRequestProperty(header.getKey(), value);
            }

            if (this.useCookies) {

                // Cookies are read under the full URL, as storeCookies writes them.
                String cookie = CookieManager.getInstance().getCookie(this.url.toString());

                if (!TextUtils.isEmpty(cookie)) {
                    this.connection.addRequestProperty("Cookie", cookie);
                }
            }

            // If the body is filled out, then this method will perform a POST request.
            if (!TextUtils.isEmpty(this.body)) {

                this.connection.setDoOutput(true);
                this.connection.setRequestMethod("POST");
                // The fixed length must be the UTF-8 byte count, not the character count: "é" is
                // one char but two bytes. This matches the writer's encoding.
                this.connection.setFixedLengthStreamingMode(this.body.getBytes("UTF-8").length);

                OutputStream out = this.connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                try {
                    writer.write(this.body);
                } finally {
                    // Closing the writer flushes its buffer before the underlying stream closes.
                    writer.close();
                    out.close();
                }
            }

            // Returns an unmodifiable map of the response headers keyed by header name
            Map<String, List<String>> headers = this.connection.getHeaderFields();

            if (this.useCookies) {

                List<String> cookies = new ArrayList<>();

                cookies.addAll(getHeaderValues(headers, "Set-Cookie"));
                cookies.addAll(getHeaderValues(headers, "Set-Cookie2"));

                // Cookies are stored for every response, including error statuses.
                storeCookies(this.url, cookies);
            }

            int responseCode = this.connection.getResponseCode();

            // Set before the body is read, so if reading fails the catch block still returns this
            // status.
            responseBuilder.statusCode = responseCode;
            responseBuilder.headers = headers;

            if (this.responseHandler != null) {

                // gzip-encoded responses are decompressed before processing
                if (getHeaderValues(headers, "Content-Encoding").contains("gzip")) {
                    // For statuses of 400 and above, HttpURLConnection.getInputStream throws. The
                    // catch block then reads the error stream into statusText and keeps the status
                    // set above.
                    responseInputStream = new GZIPInputStream(this.connection.getInputStream());
                } else {
                    responseInputStream = this.connection.getInputStream();
                }

                responseBuilder.data = this.responseHandler.process(responseInputStream);
            }

            return responseBuilder.build();

        } catch (Exception e) {

            Logger.error("HttpConnection - There was an error with the connection - " + e.getMessage(), e);

            // The error body becomes statusText; a failure while reading it stores the exception
            // message instead.
            if (this.connection != null) {
                InputStream errorStream = this.connection.getErrorStream();
                if (errorStream != null) {
                    try {
                        responseBuilder.statusText = StreamReader.readToString(errorStream);
                    } catch (IOException ex) {
                        responseBuilder.statusText = ex.getMessage();
                    } finally {
                        errorStream.close();
                    }
                }

            } else {
                // No connection could be opened, report an internal error.
                responseBuilder.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                responseBuilder.statusText = "Unknown error";
            }

            return responseBuilder.build();

        } finally {
            // An IOException thrown while closing here propagates to the caller.
            if (responseInputStream != null) {
                responseInputStream.close();
            }
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }


    @NonNull
    public final Future<HttpResponse<V>> submit(@NonNull ExecutorService executorService) {
        // The Future yields the HttpResponse returned by call().
        return executorService.submit(this);
    }


    @WorkerThread
    @Override
    public final Object call() throws Exception {
        return execute();
    }

    /**
     * Simple, inner, builder class for HttpConnection
     * */
    public final static class ConnectionBuilder<T> {

        // Mandatory
        final URL url;

        // Optional
        String body;
        String contentType;
        Map<String, String> headers = new HashMap<>();
        boolean useCookies = false;
        ResponseHandler<T> responseHandler;
        UserAgentProvider userAgentProvider;

        ConnectionBuilder(@Nullable URL url) {
            this.url = url;
        }

        final ConnectionBuilder<T> addHeader(@NonNull String key, String value) {
            if (!TextUtils.isEmpty(key)) {
                this.headers.put(key, value);
            }

            return this;
        }

        final HttpConnection<T> build() {
            return new HttpConnection<>(this);
        }
    }

}
