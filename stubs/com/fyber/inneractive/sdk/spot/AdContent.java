/*
 * Stand-in for the companion ad SDK's loaded ad content (com.fyber.inneractive.sdk.spot.AdContent): the HTML to
 * render and, for video, the video's duration in seconds.
 */
package com.fyber.inneractive.sdk.spot;

import com.fyber.inneractive.sdk.d.g;

public final class AdContent extends g {
    public final String html;
    public final int videoDurationSeconds;

    public AdContent(String html, int videoDurationSeconds) {
        this.html = html;
        this.videoDurationSeconds = videoDurationSeconds;
    }
}
