/*
 * Stand-in for the companion ad SDK's creative content type (com.fyber.inneractive.sdk.response.ContentType).
 * The returned ad types (k.a) are content types; toString() gives the type's name.
 */
package com.fyber.inneractive.sdk.response;

public interface ContentType {
}
