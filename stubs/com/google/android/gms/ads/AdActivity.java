/*
 * Stand-in for the Google Mobile Ads SDK's ad activity (com.google.android.gms.ads.AdActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
