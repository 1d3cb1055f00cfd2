/*
 * Stand-in for the Unity engine's player class: the engine sets currentActivity to the game's activity, which the
 * bridge in com.veldanix.promotion.Unity3d works on. Here the caller (the example, the tests) sets it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
