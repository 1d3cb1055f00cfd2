/*
 * Stand-in for the companion ad SDK's response parser (com.fyber.inneractive.sdk.response.ResponseParser). It
 * parses the markup (or, when none is given, the body of the response data) for its content type; a VAST document
 * gives its first media file URL and its duration.
 */
package com.fyber.inneractive.sdk.response;

import com.fyber.inneractive.sdk.network.ResponseData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResponseParser {
    private static final Pattern MEDIA_FILE =
            Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^<\\]\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DURATION =
            Pattern.compile("<Duration>\\s*(\\d+):(\\d{1,2}):(\\d{1,2})", Pattern.CASE_INSENSITIVE);

    private final boolean video;
    private ResponseData responseData;

    public ResponseParser(boolean video) {
        this.video = video;
    }

    public void setResponseData(ResponseData responseData) {
        this.responseData = responseData;
    }

    public ParsedResponse parse(String markup) {
        if (markup == null && responseData != null) {
            markup = responseData.getBody().toString();
        }
        if (markup == null) {
            throw new IllegalArgumentException("No markup to parse");
        }
        String mediaUrl = null;
        int duration = 0;
        if (video) {
            Matcher media = MEDIA_FILE.matcher(markup);
            if (media.find()) {
                mediaUrl = media.group(1);
            }
            Matcher time = DURATION.matcher(markup);
            if (time.find()) {
                duration = Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                        + Integer.parseInt(time.group(3));
            }
        }
        return new ParsedResponse(markup, video, mediaUrl, duration);
    }
}
