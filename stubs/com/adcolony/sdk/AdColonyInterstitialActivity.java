/*
 * Stand-in for the AdColony SDK's ad activity (com.adcolony.sdk.AdColonyInterstitialActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.adcolony.sdk;

import android.app.Activity;

public class AdColonyInterstitialActivity extends Activity {
}
