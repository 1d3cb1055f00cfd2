package com.fyber.fairbid.internal;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hears what happens to the proxy activity (sdk.ads.FairBidProxyActivity): its creation, the result of the
 * intent it started, and the back button.
 */
public interface ProxyActivityCallback {

    void onCreate(Bundle bundle);

    /**
     * Same arguments as Activity.onActivityResult; data may be null.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();
}
