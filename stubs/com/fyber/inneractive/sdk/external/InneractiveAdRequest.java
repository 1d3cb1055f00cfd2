/*
 * Stand-in for the companion ad SDK's ad request (com.fyber.inneractive.sdk.external.InneractiveAdRequest).
 * The project's files only pass it along (or null).
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
}
