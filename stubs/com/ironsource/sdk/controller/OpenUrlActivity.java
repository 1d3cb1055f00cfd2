/*
 * Stand-in for the IronSource SDK's ad activity (com.ironsource.sdk.controller.OpenUrlActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.ironsource.sdk.controller;

import android.app.Activity;

public class OpenUrlActivity extends Activity {
}
