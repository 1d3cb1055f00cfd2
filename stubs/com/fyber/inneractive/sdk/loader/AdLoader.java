/*
 * Stand-in for the companion ad SDK's ad loader (com.fyber.inneractive.sdk.loader.AdLoader). load() turns a parsed
 * response into AdContent: display markup as is, a VAST video as an HTML page playing its media file (which must
 * be an http(s) URL), and reports it loaded or failed to the listener.
 */
package com.fyber.inneractive.sdk.loader;

import android.net.Uri;
import android.text.TextUtils;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.response.ParsedResponse;
import com.fyber.inneractive.sdk.spot.AdContent;

public final class AdLoader {

    public interface Listener {
        void onLoaded();

        void onFailed(InneractiveErrorCode code);
    }

    private AdContent content;

    public void load(InneractiveAdRequest request, ParsedResponse response, Listener listener) {
        if (!response.video) {
            content = new AdContent(response.markup, 0);
            listener.onLoaded();
            return;
        }
        Uri media = response.mediaUrl == null ? null : Uri.parse(response.mediaUrl);
        if (media == null || TextUtils.isEmpty(media.getHost())
                || !("http".equals(media.getScheme()) || "https".equals(media.getScheme()))) {
            listener.onFailed(InneractiveErrorCode.LOAD_FAILED);
            return;
        }
        content = new AdContent("<html><body style=\"margin:0;background:#000\"><video src=\""
                + TextUtils.htmlEncode(response.mediaUrl)
                + "\" autoplay playsinline style=\"width:100%;height:100%\"></video></body></html>",
                response.durationSeconds);
        listener.onLoaded();
    }

    public AdContent getContent() {
        return content;
    }
}
