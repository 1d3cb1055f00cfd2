/*
 * Stand-in for the companion ad SDK's class com.fyber.inneractive.sdk.h.i (analytics event for h.h types):
 * a is the builder (a(b) sets the params, a() sends), b the params (a(key, value) puts one). Sent like events.Event.
 */
package com.fyber.inneractive.sdk.h;

import com.fyber.inneractive.sdk.events.Event;
import com.fyber.inneractive.sdk.k.e;

public final class i {
    private i() {
    }

    public static final class a extends Event.Builder {
        public a(h type, Object request, e ad) {
            super(type, ad);
        }

        public void a(b params) {
            withParams(params);
        }

        public void a() {
            send();
        }
    }

    public static final class b extends Event.Params {
        public b a(String key, Object value) {
            put(key, value);
            return this;
        }
    }
}
