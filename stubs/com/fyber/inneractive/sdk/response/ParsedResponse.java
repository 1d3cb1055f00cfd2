/*
 * Stand-in for the companion ad SDK's parsed ad response (com.fyber.inneractive.sdk.response.ParsedResponse): the
 * markup, its content type and, for VAST, the media file URL and duration found in it.
 */
package com.fyber.inneractive.sdk.response;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;

public final class ParsedResponse {
    public final String markup;
    public final boolean video;
    public final String mediaUrl;
    public final int durationSeconds;

    ParsedResponse(String markup, boolean video, String mediaUrl, int durationSeconds) {
        this.markup = markup;
        this.video = video;
        this.mediaUrl = mediaUrl;
        this.durationSeconds = durationSeconds;
    }

    /**
     * Null when the response can be shown; NO_FILL for blank markup, INVALID_INPUT for a VAST document without a
     * media file or a display creative that is not markup.
     */
    public InneractiveErrorCode validate(InneractiveAdRequest request) {
        if (markup.trim().isEmpty()) {
            return InneractiveErrorCode.NO_FILL;
        }
        if (video ? mediaUrl == null : markup.indexOf('<') < 0) {
            return InneractiveErrorCode.INVALID_INPUT;
        }
        return null;
    }
}
