/*
 * Stand-in for com.mintegral.msdk.activity.MTGCommonActivity: the SDK's ad activity, present so the class can be
 * found by name. The stand-in handlers play ads without starting it.
 */
package com.mintegral.msdk.activity;

import android.app.Activity;

public class MTGCommonActivity extends Activity {
}
