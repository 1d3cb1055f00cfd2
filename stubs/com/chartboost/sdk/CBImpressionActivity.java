/*
 * Stand-in for the Chartboost SDK's ad activity (com.chartboost.sdk.CBImpressionActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
