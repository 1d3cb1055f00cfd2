/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.d.g (a loaded ad's content; the stand-in's
 * content is spot.AdContent).
 */
package com.fyber.inneractive.sdk.d;

public abstract class g {
}
