/*
 * Drives the test suite UI under Robolectric: from the splash to the network list, into a
 * network's status screen, then requesting and showing placements. It also covers the placement
 * adapter's failure path and the messenger's callback order. The helpers screen, statusList, rows
 * and texts turn whatever fragment is on top into lists of visible texts, so each step is checked
 * by comparing strings while the waits poll for a row or view.
 */
package com.fyber.fairbid.sdk.testsuite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.TestSdk;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.controller.PlacementController;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;
import com.fyber.fairbid.sdk.testsuite.placements.PlacementAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A 2000dp-tall screen lets each list lay out all its rows. A ListView has child views only for
 * the rows on screen, and rows() and getChildAt see nothing else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TestSuiteActivityTest {

    @Test
    public void walksFromTheSplashToAVungleInterstitialAndAnAdMobBannerRow() throws Exception {
        TestSdk.start();
        ActivityController<TestSuiteActivity> controller = Robolectric.buildActivity(TestSuiteActivity.class);
        TestSuiteActivity activity = controller.get();
        List<String> shownOnConfig = new ArrayList<>();
        // When the configuration is there (message 6), the splash is still up; the list replaces it.
        Handler.Callback onConfig = msg -> {
            // The splash is not a ListView, so rows() gives a single entry with all its visible
            // texts joined.
            shownOnConfig.add(rows(screen(activity)).toString());
            return false;
        };
        // The callback is registered before setup() so it is in place when the first configuration
        // message is handled. It is removed once the list is up, so later messages add nothing.
        TestSuiteMessenger.register(6, onConfig);
        controller.setup();
        TestSdk.await(() -> screen(activity).findViewById(R.id.networks_list) != null);
        TestSuiteMessenger.unregister(6, onConfig);
        assertEquals("[Test Suite | SDK version 2.6.0]", shownOnConfig.get(0));

        ListView networks = screen(activity).findViewById(R.id.networks_list);
        TestSdk.await(() -> rows(networks).contains("Vungle | Integrated and configured"));
        List<String> networkRows = rows(networks);
        assertTrue(networkRows.toString(), networkRows.contains("AdMob | Integrated and configured"));
        assertEquals("Only networks whose SDK is integrated or that are configured on the dashboard are listed.", networkRows.get(networkRows.size() - 1));

        // The index into rows() equals the child index, because rows() reads the children in
        // order; it serves as the view, position and id of the click.
        int vungle = networkRows.indexOf("Vungle | Integrated and configured");
        networks.performItemClick(networks.getChildAt(vungle), vungle, vungle);
        // The first six rows are the fixed status checks, so more than six means the placements
        // section has been added.
        TestSdk.await(() -> rows(statusList(activity)).size() > 6);
        ListView status = statusList(activity);
        assertEquals(asList("Status",
                "Configured on the dashboard | Settings come from the app's dashboard configuration",
                "Credentials found | App ID: vungle-app", "SDK integrated | 6.4.11", "All activities declared",
                "All permissions granted", "Mediation placements", "Rewarded | vungle-rewarded | Request | Show",
                "Interstitial | Request | Show", "Interstitial | vungle-tmn | Request | Show",
                "Interstitial | vungle-interstitial | Request | Show"), rows(status));

        View row = status.getChildAt(rows(status).indexOf("Interstitial | vungle-interstitial | Request | Show"));
        row.findViewById(R.id.request).performClick();
        TestSdk.await(() -> row.findViewById(R.id.show).isEnabled());
        // The logs are cleared first, so the match below can only come from this Show click.
        ShadowLog.clear();
        row.findViewById(R.id.show).performClick();
        TestSdk.await(() -> ShadowLog.getLogsForTag("FairBid").stream().anyMatch(l -> l.msg.equals("VungleAdapter onAdStart")));
        assertTrue(ShadowLog.getLogsForTag("FairBid").stream().anyMatch(l -> l.msg.equals("VungleAdapter onAdStart")));

        // Back to the list, then AdMob's banner row: the banner stays in the row until a tap on Show.
        screen(activity).findViewById(R.id.back).performClick();
        TestSdk.await(() -> rows(screen(activity).findViewById(R.id.networks_list)).contains("AdMob | Integrated and configured"));
        // The list is looked up again from the current fragment rather than reusing networks,
        // because the fragment on top has changed since.
        ListView list = screen(activity).findViewById(R.id.networks_list);
        int adMob = rows(list).indexOf("AdMob | Integrated and configured");
        list.performItemClick(list.getChildAt(adMob), adMob, adMob);
        TestSdk.await(() -> rows(statusList(activity)).contains("Banner | admob-banner | Request | Show"));
        ListView adMobStatus = statusList(activity);
        View bannerRow = adMobStatus.getChildAt(rows(adMobStatus).indexOf("Banner | admob-banner | Request | Show"));
        ViewGroup slot = bannerRow.findViewById(R.id.banner_placeholder);
        bannerRow.findViewById(R.id.request).performClick();
        // The banner is loaded straight into the row's placeholder, so the wait ends when a child
        // view is added there.
        TestSdk.await(() -> slot.getChildCount() > 0);
        assertEquals("AdView", slot.getChildAt(0).getClass().getSimpleName());
        // checkedPerformClick fails the test unless the view is visible and enabled, unlike the
        // plain performClick used above.
        shadowOf((View) bannerRow.findViewById(R.id.show)).checkedPerformClick();
        // Show takes the banner out of the placeholder and disables itself, so the same banner
        // cannot be shown twice from the row.
        assertEquals(0, slot.getChildCount());
        assertFalse(bannerRow.findViewById(R.id.show).isEnabled());
        // Laid out anew, as after a scroll, the rows (the banner row too) go through the list's recycler.
        ((BaseAdapter) adMobStatus.getAdapter()).notifyDataSetChanged();
        // Runs the relayout posted by notifyDataSetChanged; after it, the banner row must still be
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(adMobStatus).contains("Banner | admob-banner | Request | Show"));
    }

    @Test
    public void aRequestFailingWithAnExceptionEndsTheSpinnerOfEachRowTypeAndShowsItsError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlacementAdapter adapter = new PlacementAdapter(LayoutInflater.from(activity));
        // Every fetch fails, with a TimeoutException already set on the returned future, and show
        // throws, so any Show call would fail the test.
        adapter.controller = new PlacementController() {
            @Override
            public SettableFuture<FetchResult> fetch(String name) {
                SettableFuture<FetchResult> future = SettableFuture.create();
                future.setException(new TimeoutException());
                return future;
            }

            @Override
            public AdDisplay show(String name) {
                throw new AssertionError(name);
            }
        };
        // One interstitial placement and one banner placement, so both row layouts go through the
        // failure path.
        adapter.setPlacements(asList(new PlacementController.Placement("interstitial-1", Constants.AdType.INTERSTITIAL, true),
                new PlacementController.Placement("banner-1", Constants.AdType.BANNER, true)));
        adapter.setActionsVisible(true);
        // Each row is built fresh, with no recycled view. Idling the main looper runs the failure
        // handling, after which the request label is back and Show stays disabled.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new ListView(activity));
            row.findViewById(R.id.request).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, row.findViewById(R.id.request_label).getVisibility());
            assertFalse(row.findViewById(R.id.show).isEnabled());
        }
        assertEquals("interstitial-1: Unknown Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallbackThatUnregistersItselfLeavesTheMessageToTheNextCallback() {
        List<String> calls = new ArrayList<>();
        Handler.Callback once = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Removing itself during dispatch must not make the messenger skip the callback
                // registered after it; the expected calls below check this.
                TestSuiteMessenger.unregister(8, this);
                return calls.add("once");
            }
        };
        Handler.Callback always = msg -> calls.add("always");
        TestSuiteMessenger.register(8, once);
        TestSuiteMessenger.register(8, always);
        TestSuiteMessenger.handler.sendEmptyMessage(8);
        shadowOf(Looper.getMainLooper()).idle();
        // Registrations on the messenger are shared across tests, so the remaining callback is
        // removed to keep it out of other tests.
        TestSuiteMessenger.unregister(8, always);
        assertEquals(asList("once", "always"), calls);
    }

    /**
     * Returns the view of the top fragment in fragment_frame. While there is no fragment or it has
     * no view yet, it returns a blank detached View, so findViewById gives null instead of
     * throwing and waits can keep polling.
     */
    private static View screen(TestSuiteActivity activity) {
        Fragment top = activity.getFragmentManager().findFragmentById(R.id.fragment_frame);
        return top != null && top.getView() != null ? top.getView() : new View(activity);
    }

    /**
     * Null while the status screen is not on top; rows() then returns an empty list.
     */
    private static ListView statusList(TestSuiteActivity activity) {
        return screen(activity).findViewById(R.id.network_status_info_list);
    }

    /** Each row of the list (or the view itself) as its shown texts, joined by " | ". */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        // Only a ListView is split into rows. Any other view yields one entry, and null yields an
        // empty list.
        ViewGroup group = view instanceof ListView ? (ViewGroup) view : null;
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(group.getChildAt(i), new ArrayList<>())));
        }
        if (group == null && view != null) {
            rows.add(String.join(" | ", texts(view, new ArrayList<>())));
        }
        return rows;
    }

    /**
     * Collects texts depth-first into out. A view that is not visible is skipped along with all
     * its children, and empty texts are left out; buttons are TextViews, so labels such as Request
     * and Show count.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
