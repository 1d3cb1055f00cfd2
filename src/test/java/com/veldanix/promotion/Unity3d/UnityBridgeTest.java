/*
 * Checks that the cross-promotion URL ends with the running package name, and that a call made
 * with no current activity reports one message to the error callback before the exception still
 * reaches the caller.
 */
package com.veldanix.promotion.Unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UnityBridgeTest extends BridgeTestBase
{
    @Test
    public void crossPromoUrlCarriesPackageName()
    {
        assertEquals("http://www.crosspromo.example/crosspromo/interstitiel_android.php?app=" + game.getPackageName(),
                Unity3dHelper.GetCrossPromoURL());
    }

    @Test
    public void callWithoutActivityReachesErrorCallbackAndRethrows()
    {
        List<String> errors = new ArrayList<>();
        Unity3dHelper.errorCallback = errors::add;
        // With no activity, ShowSquare fails with a NullPointerException inside the helper.
        UnityPlayer.currentActivity = null;
        assertThrows(NullPointerException.class, Unity3dHelper::ShowSquare);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Native SDK Unhandled Exception !"));
    }
}
