/*
 * Drives the promotion library's Unity entry points under Robolectric in one test, printing each
 * outcome instead of asserting it. Four phases run in order against a local PromotionServer: a
 * French first launch that answers a consent dialog, a US first launch that opens and closes
 * PromotionActivity, the square's fetch, show and remove, and a call with no current activity.
 * Callbacks come back on the main looper, so the shared answers counter is reset before a phase
 * and polled by await while that looper is idled.
 */
package com.veldanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import standin.PromotionServer;

/**
 * Does the Unity engine's part for the bridge: starts the stand-in promotion server, points the
 * library at it, sets UnityPlayer.currentActivity and calls Unity3dHelper as the game's C# code
 * would, printing what the callbacks answer. Run with
 * mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UnityExample {
    /**
     * Counts callbacks from ShowPromotion and FetchSquare; await polls it to know when a phase's
     * answers have all come in.
     */
    private final AtomicInteger answers = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The resource closes the server when run ends, and the finally block clears the static
        // callback and the system property so later tests in the same JVM do not inherit them.
        try (PromotionServer server = PromotionServer.start()) {
            // setup() takes the activity through create, start and resume.
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            // Two apps are registered, the first under the game's own package name.
            server.add(game.getPackageName(), "This game", null).add("com.veldanix.puzzle", "Puzzle Towers", null);
            System.setProperty("veldanix.promotion.endpoint", server.url());
            UnityPlayer.currentActivity = game;
            // Prints only the second line of the error text, so it needs an error of at least two
            // lines.
            Unity3dHelper.errorCallback = error -> System.out.println("errorCallback: " + error.split("\n")[1]);

            System.out.println("GetCrossPromoURL: " + Unity3dHelper.GetCrossPromoURL());

            System.out.println("-- first launch in France");
            country(game, "fr");
            System.out.println("IsVeldanixCountryGdpr: " + Unity3dHelper.IsVeldanixCountryGdpr()
                    + ", IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin());
            Unity3dHelper.ShowPromotion(this::answer, () -> System.out.println("promotion closed"));
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("consent window shown: " + consent.isShowing() + "; the player taps Accept");
            // The click runs the dialog's positive handler; idling the main looper then runs what
            // that handler posted, before the opt-in flag is read again.
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin());

            System.out.println("-- first launch in the United States");
            // Clearing these preferences makes the next ShowPromotion behave as a first launch
            // again.
            game.getSharedPreferences("veldanix_promotion", Context.MODE_PRIVATE).edit().clear().commit();
            country(game, "us");
            answers.set(0);
            Unity3dHelper.ShowPromotion(this::answer, () -> System.out.println("promotion closed"));
            // Two ShowPromotion answers are expected here; each one increments answers in answer.
            await(() -> answers.get() == 2);
            // Robolectric records the started intent without launching it, so the activity is
            // built here from that same intent.
            Intent shown = shadowOf(game).getNextStartedActivity();
            ActivityController<PromotionActivity> promotion = Robolectric.buildActivity(PromotionActivity.class, shown).setup();
            System.out.println(shown.getComponent().getShortClassName() + " open; the player taps Close");
            // Taps the first Button found depth-first in the promotion's view tree.
            find(promotion.get().getWindow().getDecorView(), Button.class).performClick();
            promotion.pause().stop().destroy();

            System.out.println("-- square");
            Unity3dHelper.SetSquareTransform(0.05f, 0.1f, 0.25f, 0.2f, 0f);
            answers.set(0);
            Unity3dHelper.FetchSquare(() -> System.out.println("square fetched " + answers.incrementAndGet()));
            await(() -> answers.get() == 1);
            Unity3dHelper.ShowSquare();
            ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
            // Relies on ShowSquare having added the square as the decor view's last child.
            View square = decor.getChildAt(decor.getChildCount() - 1);
            FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) square.getLayoutParams();
            System.out.println("square shown at (" + at.leftMargin + ", " + at.topMargin + "), " + at.width + "x" + at.height
                    + " px, promoting " + square.getContentDescription());
            Unity3dHelper.RemoveSquare();
            // A null parent shows RemoveSquare detached the view.
            System.out.println("square removed: " + (square.getParent() == null));

            System.out.println("-- no current activity");
            UnityPlayer.currentActivity = null;
            try {
                Unity3dHelper.GetCrossPromoURL();
            } catch (RuntimeException e) {
                System.out.println("rethrown: " + e.getClass().getSimpleName());
            }
        } finally {
            Unity3dHelper.errorCallback = null;
            System.clearProperty("veldanix.promotion.endpoint");
        }
    }

    private void answer(int value) {
        answers.incrementAndGet();
        String[] names = {"PROMOTION_LOADED", "PROMOTION_LOADED_WITH_VIDEO", "PROMOTION_FAILED_ALREADY_IN_PROGRESS",
                "PROMOTION_FAILED_UNDEFINED_ERROR", "__PROMOTION_GDPR_ACCEPTED", "__PROMOTION_GDPR_REFUSED"};
        System.out.println("ShowPromotion callback: " + value + " (" + names[value] + ")");
    }

    private static void country(Activity game, String iso) {
        shadowOf(game.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** The promotion server is called on a background thread; results come back on the main looper. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 1000 rounds of 10 ms, about 10 seconds, and returns quietly even if done
        // never turns true; each round idles the main looper so results posted from the background
        // thread run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pre-order search: the view itself first, then each child in index order; returns the first
     * match or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
