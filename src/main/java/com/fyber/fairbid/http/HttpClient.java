package com.fyber.fairbid.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.UrlBuilder;
import com.fyber.fairbid.http.interceptor.DefaultRequestInterceptor;
import com.fyber.fairbid.http.interceptor.RequestInterceptor;
import com.fyber.fairbid.http.request.DefaultUserAgentProvider;
import com.fyber.fairbid.http.request.EmptyJsonRequestBody;
import com.fyber.fairbid.http.request.RequestBody;
import com.fyber.fairbid.http.request.UserAgentProvider;
import com.fyber.fairbid.http.response.ResponseHandler;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.internal.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A class that gives the capabilities to perform HTTP requests in an easy way.</p>
 *
 * <p>The usage is simple, instantiate a <code>RequestBuilder</code> with the path to perform the request,
 * set a <code>ResponseHandler</code>, after, a <code>RequestBody</code> can be added to perform a POST request,
 * after that, a <code>HttpConnection</code> can be built and, finally, execute the request.
 * The request must be performed in a background thread.</p>
 *
 * @see com.fyber.fairbid.http.request.RequestBody
 * @see com.fyber.fairbid.http.response.ResponseHandler
 * @see com.fyber.fairbid.http.response.HttpResponse
 * @see com.fyber.fairbid.http.HttpConnection
 *
 * The default settings can be found in this class whereas the configuration and execution of the
 * <code>HttpConnection</code> is set in its related builder and executor.
 *
 * */
public final class HttpClient {

    /**
     * <code>RequestBody</code> with an empty body and a JSON content type
     * */
    private static final RequestBody defaultBody = new EmptyJsonRequestBody();

    /**
     * <code>UserAgentProvider</code> that generates the default <code>User-Agent</code> header value;
     * */
    private static final UserAgentProvider defaultUserAgentProvider = new DefaultUserAgentProvider();

    /**
     * A map with the default headers. It is empty.
     * */
    @SuppressWarnings("ConstantConditions")
    private static final Map<String, String> defaultHeaders = Collections.emptyMap();

    /**
     * Map containing the default params. It is empty.
     * */
    private static final Map<String, String> defaultParams = Collections.emptyMap();
    /**
     * Shared by every builder in the process and read on each build(), so replacing it affects all
     * requests built afterwards, including builders created earlier.
     */
    @NonNull
    private static RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();

    /**
     * <p>Creates a new <code>HttpClient.RequestBuilder</code> with the path to perform the HTTP request.</p>
     *
     * <p>The <code>ResponseHandler</code> set on the builder is used to manage the network response for both
     * successful and failed responses. This handler will be called inside a running thread and not
     * in the main UI thread where special attention will be required to not access any incompatible
     * method in here.</p>
     *
     * <p>The <code>ResponseHandler</code> instance will dictate the type of value that the object <code>V</code>
     * will be represented as. For example, a response handler that processes the network response
     * as a <code>String</code> will require a <code>HttpClient.RequestBuilder&lt;String&gt;</code>.</p>
     *
     * <p>The method that processes the network response (<code>onSuccess</code>) will receive
     * this <code>V</code> type and <b>NOT</b> the raw data received from network response. To
     * perform custom actions, such as parsing or deserializing, a concrete
     * <code>ResponseHandler</code> will be required to have a more fine-tune control over it.</p>
     *
     * @param baseUrl The path or URL where the network request will be performed
     * @param <V>   The handler type
     *
     * @return A new <code>HttpClient.RequestBuilder</code> with the provided URL.
     */
    @NonNull
    public static <V> HttpClient.RequestBuilder<V> newRequest(@NonNull String baseUrl) {
        return new HttpClient.RequestBuilder<>(baseUrl);
    }

    /**
     * Sets a new request interceptor that will affect all HTTP requests.
     *
     * @param interceptor a new request interceptor.
     * @throws IllegalArgumentException if the interceptor provided is <code>null</code>.
     */
    public static void setRequestInterceptor(@NonNull RequestInterceptor interceptor) {
        // The NonNull annotation is not enforced at runtime, so this check is what keeps the
        // static field non-null; build() calls it without a null check.
        if (interceptor == null) {
            throw new IllegalArgumentException("Interceptor cannot be null");
        }
        HttpClient.requestInterceptor = interceptor;
    }

    /**
     * <p>A class that uses the Builder pattern to help configuring and performing HTTP requests.</p>
     * <p><code>RequestBuilder</code> holds the relevant information to create a HTTP request such as
     * the body and type, headers, parameters, path and response handler.</p>
     *
     * <p>This builder accepts both <code>GET</code> and <code>POST</code> requests although only one
     * of them can be sent in a single instance: a non-empty body makes it a <code>POST</code> request.</p>
     *
     * */
    @SuppressWarnings({"SameParameterValue", "unused", "UnusedReturnValue"})
    public static final class RequestBuilder<V> {

        // Required fields
        private final String baseUrl;
        // May stay null; HttpConnection then skips reading the body and calling the handler.
        public ResponseHandler<V> responseHandler;

        // Optional fields
        private RequestBody body = defaultBody;
        // Stays text/plain for GET requests unless setBody is called, even though the default body
        // reports a JSON content type.
        private String contentType = "text/plain; charset=UTF-8";
        private String scheme = "https";
        // Defaults to a shared immutable empty map, so callers must assign their own map rather
        // than put into this one.
        public Map<String, String> params = defaultParams;
        private boolean includeExtras = false;
        // Also an immutable empty map by default; build() only reads it.
        private Map<String, String> headers = defaultHeaders;
        private UserAgentProvider userAgentProvider = defaultUserAgentProvider;

        /**
         * Creates a new <code>RequestBuilder</code> instance with the required parameters.
         *
         * @param baseUrl         The URL path to perform the HTTP request
         * */
        private RequestBuilder(@NonNull String baseUrl) {
            // Not validated here; an unparsable URL shows up in build() as a connection with a
            // null URL.
            this.baseUrl = baseUrl;
        }

        /**
         * <p>Changes the default <code>RequestBody</code> used in this <code>RequestBuilder</code>.</p>
         *
         * <p><code>RequestBody</code> matches with the most common parts of a HTTP request body,
         * these are: the body as a <code>String</code> and the content-type. For that reason,
         * there is no need to manage them independently.</p>
         *
         * <p>This method also changes the content-type and sets the value provided by the body.</p>
         *
         * @param body The HTTP request body
         *
         * @return This <code>RequestBuilder</code> instance
         * */
        public final RequestBuilder<V> setBody(@NonNull RequestBody body) {
            this.body = body;
            this.contentType = body.getContentType();
            return this;
        }

        /**
         * <p>Changes the required <code>ResponseHandler</code> instance set in the
         * <code>RequestBuilder</code> that will execute and handle the HTTP response.</p>
         *
         * <p>The execution happens in a background Thread and it's not executed in the main UI Thread.
         * For that reason, any Android or SDK method that needs to be called in the main UI Thread
         * should be called using <code>Handler</code>.</p>
         *
         * @param responseHandler The required <code>ResponseHandler</code>
         *
         * @return This <code>RequestBuilder</code> instance
         * */
        public final RequestBuilder<V> setResponseHandler(@NonNull ResponseHandler<V> responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        /**
         * Builds the <code>HttpConnection</code> with the parameters provided by this <code>RequestBuilder</code>.
         *
         * <p>The <code>HttpConnection</code> will contain the full URL with parameters if present
         * and the handler with the configuration to handle the network response.</p>
         *
         * <p>To perform the actual network request, the HttpConnection must be executed either
         * synchronously (inside a Thread, with <code>call</code>) or asynchronously, with
         * <code>submit</code> and an <code>ExecutorService</code>.</p>
         *
         * @return The <code>HttpConnection</code> with the performed <code>RequestBuilder</code>
         * configuration.
         * */
        public HttpConnection<V> build() {

            // A copy, because this.params may be the immutable default and the put below would
            // throw; it also leaves the builder's map unchanged.
            Map<String, String> params = new HashMap<>(this.params);

            if (includeExtras) {
                // Encodes the base URL and the caller's params as Map.toString renders them, so
                // extras never contains itself. For example, a "host/path" URL with a=1 gives
                // "host/path?{a=1}".
                params.put("extras", DeviceUtils.encode(baseUrl + "?" + this.params));
            }
            String body = this.body.getBody();
            // A null or empty body selects GET; any other text, even "{}", selects POST.
            String method = TextUtils.isEmpty(body) ? "GET" : "POST";

            // The interceptor receives the same params map that UrlBuilder uses, so entries it
            // changes reach the URL. The headers map may be the immutable default.
            String interceptedBaseUrl = requestInterceptor.interceptUrl(method, baseUrl, this.headers, params, body);

            switch (method) {
                case "GET":
                    Logger.debug("HttpClient" + String.format(" - HTTP %s %s?%s", method, interceptedBaseUrl, params));
                    break;
                case "POST":
                    Logger.debug("HttpClient" + String.format(" - HTTP %s %s\n%s\n%s", method, interceptedBaseUrl, params, body));
                    break;
                default:
                    Logger.debug("HttpClient - Unsupported method - " + method);
                    break;
            }

            URL url;

            try {
                url = UrlBuilder.buildUrl(interceptedBaseUrl, params, scheme);
            } catch (MalformedURLException e) {
                // On a MalformedURLException the connection gets a null URL; executing it returns
                // an empty response without any network access, which the handler gets as an error.
                HttpConnection.ConnectionBuilder<V> failedBuilder = new HttpConnection.ConnectionBuilder<>(null);
                failedBuilder.responseHandler = this.responseHandler;
                return failedBuilder.build();
            }

            Logger.automation("HttpClient - " + method + ": " + url.toString());

            HttpConnection.ConnectionBuilder<V> connectionBuilder = new HttpConnection.ConnectionBuilder<>(url);

            RequestBody requestBody = this.body;
            connectionBuilder.body = requestBody.getBody();
            connectionBuilder.contentType = requestBody.getContentType();
            // The builder's contentType is what gets sent, not the body's own type unless setBody
            // copied it.
            connectionBuilder.contentType = this.contentType;

            // The gzip header is added first, so a caller header with the same exact key replaces
            // it.
            connectionBuilder
                .addHeader("Accept-Encoding", "gzip")
                .headers.putAll(this.headers);

            // Every request built here sends and stores cookies.
            connectionBuilder.useCookies = true;

            connectionBuilder.responseHandler = this.responseHandler;

            connectionBuilder.userAgentProvider = this.userAgentProvider;

            // Added after the caller's headers, so it replaces a caller header with the same key.
            final String testEnvironmentResponse = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.response");
            if (!TextUtils.isEmpty(testEnvironmentResponse)) {
                connectionBuilder.addHeader("mockadnetworkresponseid", testEnvironmentResponse);
            }

            return connectionBuilder.build();
        }

    }

}
