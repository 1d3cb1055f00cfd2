/*
 * Stand-in for com.tapjoy.TJVideoListener: the global video callbacks.
 */
package com.tapjoy;

public interface TJVideoListener {
    void onVideoStart();

    void onVideoError(int statusCode);

    void onVideoComplete();
}
