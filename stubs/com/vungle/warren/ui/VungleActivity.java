/*
 * Stand-in for the Vungle SDK's ad activity (com.vungle.warren.ui.VungleActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.vungle.warren.ui;

import android.app.Activity;

public class VungleActivity extends Activity {
}
