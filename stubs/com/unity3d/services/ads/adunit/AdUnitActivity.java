/*
 * Stand-in for the Unity Ads SDK's ad activity (com.unity3d.services.ads.adunit.AdUnitActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.unity3d.services.ads.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
