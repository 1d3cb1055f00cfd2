/*
 * Checks that the proxy activity starts the intent from its parent_intent extra for a result,
 * using the request code from parent_request_code. It then hands the returned request code, result
 * code and data to the static callback, and finishes.
 */
package com.fyber.fairbid.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.fairbid.internal.ProxyActivityCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FairBidProxyActivityTest {

    @Test
    public void startsTheParentIntentAndHandsItsResultToTheCallback() {
        // Slots 0 to 2 hold requestCode, resultCode and data as the callback receives them; an
        // array lets the anonymous class write them back.
        final Object[] result = new Object[3];
        // The callback is a static field, so it must be set before the activity is built. setup()
        // then creates, starts and resumes the activity, and the parent intent has been started by
        // the time the next line reads it.
        FairBidProxyActivity.callback = new ProxyActivityCallback() {
            @Override public void onCreate(Bundle bundle) { }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result[0] = requestCode;
                result[1] = resultCode;
                result[2] = data;
            }
            @Override public void onBackPressed() { }
        };
        Intent parent = new Intent(RuntimeEnvironment.getApplication(), Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FairBidProxyActivity.class)
                .putExtra("parent_intent", parent).putExtra("parent_request_code", 7);
        ActivityController<FairBidProxyActivity> controller = Robolectric.buildActivity(FairBidProxyActivity.class, intent).setup();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(parent.getComponent(), started.intent.getComponent());

        FairBidProxyActivity activity = controller.get();
        Intent data = new Intent().putExtra("answer", 42);
        // Simulates the started activity returning RESULT_OK with data; assertSame below checks
        // that the very same Intent object reaches the callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);

        assertEquals(7, result[0]);
        assertEquals(Activity.RESULT_OK, result[1]);
        assertSame(data, result[2]);
        assertTrue(activity.isFinishing());
    }
}
