/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.c.b.a (the SDK's capabilities). The shared
 * instance is the static field a; c(type) tells whether a creative of that returned ad type can be loaded.
 */
package com.fyber.inneractive.sdk.c.b;

import com.fyber.inneractive.sdk.creative.handler.CreativeHandlers;

public final class a {
    public static final a a = new a();

    private a() {
    }

    public boolean c(com.fyber.inneractive.sdk.k.a type) {
        return CreativeHandlers.factory.createLoader(type) != null;
    }
}
