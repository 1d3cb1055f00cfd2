/*
 * Stand-in for the companion ad SDK's public ad spot (com.fyber.inneractive.sdk.external.InneractiveAdSpot).
 */
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    void destroy();
}
