/*
 * Stand-in for the AppLovin SDK's ad activity (com.applovin.adview.AppLovinInterstitialActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.applovin.adview;

import android.app.Activity;

public class AppLovinInterstitialActivity extends Activity {
}
