/*
 * Turns the result of the exchange HTTP call into the outcome of a SettableFuture. A 200 response
 * with a non-empty JSON body completes it with an AuctionHttpResponse; every other case completes
 * it with an exception. The status code, headers and error are also kept in fields so callers can
 * read them afterwards.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.response.JsonObjectResponseHandler;
import com.fyber.fairbid.internal.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Handles any network response from the exchange request. */
public final class AuctionRequestResponseHandler extends JsonObjectResponseHandler {
    private final SettableFuture<AuctionHttpResponse> future;
    public Map<String, List<String>> responseHeaders = Collections.emptyMap();
    /**
     * Stays -1 until either callback runs.
     */
    public int statusCode = -1;
    Throwable error;

    public AuctionRequestResponseHandler(SettableFuture<AuctionHttpResponse> future) {
        this.future = future;
    }

    @Override
    public final void onError(int responseCode, Map<String, List<String>> responseHeaders, String body, Exception exception) {
        this.responseHeaders = responseHeaders;
        this.statusCode = responseCode;
        this.error = exception;
        try {
            // Status codes are mapped as follows: 500 and above gives UnexpectedResponseException;
            // 400–499 gives ClientErrorException; 300–399 gives UnexpectedResponseException;
            // anything lower rethrows the original exception. For example, a 404 with Content-Type
            // application/json and body {"error":"bad placement"} yields ClientErrorException("bad
            // placement").
            if (responseCode >= 500) {
                throw new UnexpectedResponseException(exception);
            }
            if (responseCode >= 400) {
                String message = exception != null ? exception.getMessage() : "Unknown error";
                List<String> contentTypes = responseHeaders.get("Content-Type");
                String contentType = contentTypes != null && !contentTypes.isEmpty() && !TextUtils.isEmpty(contentTypes.get(0)) ? contentTypes.get(0) : "";
                // The header must equal "application/json" exactly. Otherwise the message stays
                // the exception's message or "Unknown error".
                if (contentType.equals("application/json")) {
                    JSONObject jsonObject = new JSONObject(body);
                    message = jsonObject.optString("error", message);
                }

                throw new ClientErrorException(message);
            } else if (responseCode >= 300) {
                // Unexpected 3** responses
                throw new UnexpectedResponseException(exception);
            }
            // If exception is null, this throw raises a NullPointerException, which the catch
            // below also passes to the future.
            throw exception;
        } catch (Throwable th) {
            Logger.error("AuctionRequestResponseHandler - Could Not Load Response: " + th.getMessage());
            future.setException(th);
        }
    }

    @Override
    public final void onSuccess(int responseCode, Map<String, List<String>> responseHeaders, JSONObject content) {
        this.responseHeaders = responseHeaders;
        this.statusCode = responseCode;
        // Any status above 200 (for example 204) counts as no fill, as does a JSON object with no
        // keys.
        if (responseCode > 200) {
            future.setException(new NoFillException());
        } else if (content.length() == 0) {
            future.setException(new NoFillException());
        } else {
            future.set(new AuctionHttpResponse(responseHeaders, content));
        }
    }

    public final static class NoFillException extends Exception {
        public NoFillException() {
            super("no fill");
        }
    }

    public final static class ClientErrorException extends Exception {
        public ClientErrorException(String message) {
            super(message);
        }
    }

    public final static class UnexpectedResponseException extends Exception {
        public UnexpectedResponseException(Throwable cause) {
            super(cause);
        }
    }
}
