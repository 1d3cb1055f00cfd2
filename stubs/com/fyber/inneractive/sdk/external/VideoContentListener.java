/*
 * Stand-in for the companion ad SDK's video events listener (com.fyber.inneractive.sdk.external.VideoContentListener).
 */
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    /** Playback progress, in seconds. */
    void onProgress(int totalSeconds, int positionSeconds);

    void onCompleted();

    void onPlayerError();
}
