/*
 * Sets up each bridge test: a fresh PromotionServer, a plain Activity as the game, the endpoint
 * property pointing at the server, and UnityPlayer's current activity. After each test these are
 * undone and the helper's error callback is cleared. Subclasses collect result codes in results.
 */
package com.veldanix.promotion.Unity3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PromotionServer;

/** The engine's part for the bridge tests: a promotion server, the game activity, the answers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class BridgeTestBase
{
    protected PromotionServer server;
    protected Activity game;
    protected final List<Integer> results = new ArrayList<>();

    @Before
    public void startEngine() throws IOException
    {
        server = PromotionServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The property needs the server's URL, so it is set only after the server has started.
        System.setProperty("veldanix.promotion.endpoint", server.url());
        UnityPlayer.currentActivity = game;
    }

    @After
    public void stopEngine()
    {
        server.close();
        System.clearProperty("veldanix.promotion.endpoint");
        UnityPlayer.currentActivity = null;
        // This static state is shared by the whole process, so it is reset here; no test then sees
        // another test's activity, endpoint or callback.
        Unity3dHelper.errorCallback = null;
    }

    protected void country(String iso)
    {
        // Sets the SIM country through the shadow TelephonyManager; the GDPR checks read it from
        // there.
        shadowOf(game.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** Server calls run on a background thread and answer on the main looper. */
    protected static void await(BooleanSupplier done) throws InterruptedException
    {
        // Runs at most 1000 rounds of 10 ms, about 10 seconds. It returns without failing if done
        // never turns true, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search: returns the root itself if it matches, otherwise the first matching
     * descendant, or null if there is none.
     */
    protected static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
