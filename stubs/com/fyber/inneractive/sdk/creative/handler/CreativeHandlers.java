/*
 * Stand-in for the companion ad SDK's creative handlers (com.fyber.inneractive.sdk.creative.handler
 * .CreativeHandlers). The shared static factory makes parsers and loaders per content type: HTML and MRAID are
 * rendered as HTML, VAST as a video; any other type has no loader (null).
 */
package com.fyber.inneractive.sdk.creative.handler;

import com.fyber.inneractive.sdk.k.a;
import com.fyber.inneractive.sdk.loader.AdLoader;
import com.fyber.inneractive.sdk.response.ContentType;
import com.fyber.inneractive.sdk.response.ResponseParser;

public final class CreativeHandlers {
    public static final Factory factory = new Factory();

    private CreativeHandlers() {
    }

    public static final class Factory {
        private Factory() {
        }

        public ResponseParser createParser(ContentType type) {
            return new ResponseParser(type == a.RETURNED_ADTYPE_VAST);
        }

        public AdLoader createLoader(ContentType type) {
            return type instanceof a ? new AdLoader() : null;
        }
    }
}
