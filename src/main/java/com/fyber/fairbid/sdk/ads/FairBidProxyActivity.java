/*
 * Trampoline activity: it launches the Intent held in its "parent_intent" extra for a result and
 * relays its lifecycle events to the static callback, which must be set before the activity is
 * created.
 */
package com.fyber.fairbid.sdk.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.fairbid.internal.ProxyActivityCallback;

public class FairBidProxyActivity extends Activity {
    public static ProxyActivityCallback callback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callback.onActivityResult(requestCode, resultCode, data);
        // The static reference is cleared once the result has been delivered, then the result is
        // handed on to this activity's own caller before it finishes.
        callback = null;
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        callback.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        callback.onCreate(bundle);
        Intent intent = getIntent();
        startActivityForResult(intent.getExtras().getParcelable("parent_intent"),
                intent.getExtras().getInt("parent_request_code"));
    }
}
