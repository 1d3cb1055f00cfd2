/*
 * Stand-in for the Mintegral SDK's ad activity (com.mintegral.msdk.reward.player.MTGRewardVideoActivity), which the SDK's manifest
 * declares for the app. The stand-in SDK plays its ads without it; only the declaration is checked.
 */
package com.mintegral.msdk.reward.player;

import android.app.Activity;

public class MTGRewardVideoActivity extends Activity {
}
