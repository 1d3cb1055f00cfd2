/*
 * Stand-in for the companion ad SDK's ad-response model (com.fyber.inneractive.sdk.response.AdResponse), the ad an
 * analytics event is about. The stand-in's ad model with its fields is k.e.
 */
package com.fyber.inneractive.sdk.response;

public abstract class AdResponse {
}
