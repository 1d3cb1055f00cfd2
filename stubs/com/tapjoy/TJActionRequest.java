/*
 * Stand-in for com.tapjoy.TJActionRequest: the type of a purchase or reward request passed to a placement
 * listener; the stand-in never makes one.
 */
package com.tapjoy;

public interface TJActionRequest {
}
