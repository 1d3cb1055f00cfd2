/*
 * Drives the public Banner API under Robolectric and checks where each banner lands in the view
 * tree, its pixel size, hide and re-show, refresh, destroy, errors and the ads-enabled gate.
 * start() installs a listener that turns every callback into a short string in calls, so a test
 * waits for a given count and then compares the exact order. stop() clears the framework holder,
 * destroys placement 9 and waits until no BannerAdView is left in the decor view, so each test
 * begins without a banner. banner() searches a view tree depth-first to find the banner wherever
 * it was attached.
 */
package com.fyber.fairbid.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.TestSdk;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.internal.SdkFrameworkHolder;
import com.fyber.fairbid.mediation.MediationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Entries look like "show 9 admob-banner". A copy-on-write list lets callbacks append while
     * await conditions and assertions read or iterate the list, without any locking.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        TestSdk.start();
        Banner.setBannerListener(new BannerListener() {
            @Override public void onLoad(String id) { calls.add("load " + id); }
            // The network instance id is recorded so that the assertions also check which instance
            // filled the placement, not just that one did.
            @Override public void onShow(@NonNull String id, @NonNull ImpressionData data) { calls.add("show " + id + " " + data.getNetworkInstanceId()); }
            @Override public void onClick(String id) { calls.add("click " + id); }
            @Override public void onRequestStart(@NonNull String id) { calls.add("requestStart " + id); }
            @Override public void onError(String id, BannerError error) { calls.add("error " + id + " " + error.getFailure()); }
        });
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist before a banner is shown into it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // This undoes the "unity3d" value set by the popup test; if it were left set, later shows
        // would go to a popup instead of the activity's views.
        SdkFrameworkHolder.framework = null;
        Banner.destroy("9");
        // The next test's lookups in the decor view must not find a banner left over from this
        // one.
        TestSdk.await(() -> banner(activity.getWindow().getDecorView()) == null);
    }

    @Test
    public void bannerShowsAtTheBottomWithTheAdSizeHidesShowsRefreshesAndIsDestroyed() throws Exception {
        // Null options give the default placement, which is asserted below to be bottom and
        // horizontally centred.
        Banner.show("9", null, activity);
        // The three calls are requestStart, load and show, in the order asserted further down.
        TestSdk.await(() -> calls.size() == 3);
        BannerAdView view = banner(activity.getWindow().getDecorView());
        View ad = view.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        // The ad is 320x50 in dp, and its pixel size is dp times density, rounded. For example, a
        // density of 1.5 gives 480x75.
        assertEquals(asList(Math.round(320 * density), Math.round(50 * density)), asList(ad.getWidth(), ad.getHeight()));
        ad.performClick();
        TestSdk.await(() -> calls.size() == 4);
        assertEquals(asList("requestStart 9", "load 9", "show 9 admob-banner", "click 9"), calls);

        Banner.hide("9");
        // Hiding removes the view through the main looper, so the looper is idled before the
        // parent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
        Banner.show("9", null, activity);
        // Showing again after a hide adds three more callbacks, for a total of seven, and reuses
        // the same BannerAdView.
        TestSdk.await(() -> calls.size() == 7);
        assertSame(view, banner(activity.getWindow().getDecorView()));

        // a refresh brings a new ad with an impression, but no load call
        View shown = view.getChildAt(0);
        // Advancing the main looper's clock by 30 seconds is what fires the refresh. Entries 7 and
        // 8 are then the refresh's own two callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSdk.await(() -> calls.size() == 9);
        assertEquals(asList("requestStart 9", "show 9 admob-banner"), calls.subList(7, 9));
        assertNotSame(shown, view.getChildAt(0));

        Banner.destroy("9");
        TestSdk.await(() -> banner(activity.getWindow().getDecorView()) == null);
        // The destroyed flag and the empty child list show that the view gave up its ad, and was
        // not only detached.
        assertTrue(view.destroyed.get());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void bannerGoesIntoTheAppsViewGroupOrIntoAPopupUnderUnity() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // placeInContainer attaches the banner directly under the app's own FrameLayout instead of
        // the decor view.
        Banner.show("9", new BannerOptions().placeInContainer(container), activity);
        TestSdk.await(() -> calls.contains("show 9 admob-banner"));
        assertSame(container, banner(container).getParent());

        SdkFrameworkHolder.framework = "unity3d";
        Banner.show("9", new BannerOptions().placeAtTop(), activity);
        // Six entries means three per show. The container no longer holds a banner, because the
        // second show moved it into a popup.
        TestSdk.await(() -> calls.size() == 6 && banner(container) == null);
        View popupRoot = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popupRoot instanceof BannerAdView && popupRoot.isAttachedToWindow());
        // The popup's root differs from the activity's decor view, so the banner sits in a
        // separate window.
        assertNotSame(activity.getWindow().getDecorView(), popupRoot.getRootView());
    }

    @Test
    public void bannerShownRightAfterADestroyIsANewOneThatCanBeHidden() throws Exception {
        Banner.show("9", null, activity);
        TestSdk.await(() -> calls.size() == 3);
        Banner.destroy("9");
        Banner.show("9", null, activity);
        // A show issued straight after destroy must produce a new full cycle, so the second three
        // entries repeat the first three exactly.
        TestSdk.await(() -> calls.size() == 6);
        assertEquals(calls.subList(0, 3), calls.subList(3, calls.size()));

        Banner.destroy("9");
        // A top-placed banner created after a destroy must also detach when hidden.
        Banner.show("9", new BannerOptions().placeAtTop(), activity);
        TestSdk.await(() -> calls.size() == 9);
        BannerAdView view = banner(activity.getWindow().getDecorView());

        Banner.hide("9");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
    }

    @Test
    public void unknownPlacementEndsInAnErrorAndTheLtvGateDropsShows() throws Exception {
        Banner.show("4711", null, activity);
        TestSdk.await(() -> calls.size() == 2);
        // An unknown placement reports requestStart and then a CONFIGURATION_ERROR, with no load.
        assertEquals(asList("requestStart 4711", "error 4711 CONFIGURATION_ERROR"), calls);

        // The marketplace's first fetch starts the companion SDK, whose served configuration turns the LTV provider on.
        Banner.show("26", null, activity);
        // Both conditions are awaited so that the ads-enabled gate used below is switched on
        // before it is exercised.
        TestSdk.await(() -> MediationManager.getInstance().ltvProviderHandler.enabled && calls.contains("load 26"));
        Banner.destroy("26");
        // The log is cleared so that the final assertion sees only the shows made after the gate
        // was toggled.
        calls.clear();
        adsEnabled(false);
        Banner.show("9", null, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // While ads are disabled, the show attaches nothing, even after the main looper has run.
        assertNull(banner(activity.getWindow().getDecorView()));
        adsEnabled(true);
        Banner.show("9", null, activity);
        TestSdk.await(() -> calls.size() == 3);
        assertEquals(asList("requestStart 9", "load 9", "show 9 admob-banner"), calls);
    }

    /**
     * Sends a broadcast carrying the adsEnabled extra. setPackage limits delivery to this
     * application's receivers, and idling the main looper delivers it before the method returns.
     */
    private static void adsEnabled(boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.gameofwhales.action.Message").setPackage(app.getPackageName()).putExtra("adsEnabled", enabled));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the view itself if it is a banner, otherwise the first match among its children in
     * order, or null. The loop condition tests instanceof on every pass, so a plain View ends the
     * search at once.
     */
    private static BannerAdView banner(View view) {
        if (view instanceof BannerAdView) {
            return (BannerAdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BannerAdView found = banner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
