/*
 * Stand-in for the Tapjoy SDK's ad activity (com.tapjoy.TJAdUnitActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.tapjoy;

import android.app.Activity;

public class TJAdUnitActivity extends Activity {
}
