/*
 * Stand-in for the companion ad SDK's full-screen video content controller
 * (com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController): added to a full-screen unit
 * controller, its listener gets the playback progress and completion of the shown ad.
 */
package com.fyber.inneractive.sdk.external;

public final class InneractiveFullscreenVideoContentController {
    VideoContentListener listener;

    public void setEventsListener(VideoContentListener listener) {
        this.listener = listener;
    }
}
