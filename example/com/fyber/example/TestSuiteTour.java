package com.fyber.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity;
import com.fyber.fairbid.sdk.testsuite.messaging.TestSuiteMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Goes through the test suite the example app opened, as its user would, and prints what each screen holds:
 * the splash, the network list, Vungle's status screen, then a Request and a Show of its interstitial; then AdMob's
 * screen, where a Request puts a banner into its banner row and a tap on Show removes it.
 */
final class TestSuiteTour {
    /** Vungle's instance of the interstitial placement (stubs/standin/config.json). */
    private static final String VUNGLE_INTERSTITIAL = "INTERSTITIAL-2613958";
    /** AdMob's instance of the banner placement. */
    private static final String ADMOB_BANNER = "ca-app-pub-0000000000000000/3000000003";

    static void run(Activity app) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("The app opened the test suite: " + intent.getComponent().getClassName());
        // A tall screen, so that each list shows all its rows.
        RuntimeEnvironment.setQualifiers("+h2000dp");
        ActivityController<TestSuiteActivity> controller = Robolectric.buildActivity(TestSuiteActivity.class, intent);
        TestSuiteActivity suite = controller.get();
        // When the configuration is there (message 6), the splash is still up; the list replaces it.
        Handler.Callback onConfig = msg -> {
            System.out.println("Splash: " + rows(screen(suite)));
            return false;
        };
        TestSuiteMessenger.register(6, onConfig);
        controller.setup();
        // The network list counts as loaded once this row is there.
        idleUntil(() -> rows(list(suite, R.id.networks_list)).contains("Vungle | Integrated and configured"));
        TestSuiteMessenger.unregister(6, onConfig);
        System.out.println("Network list: " + texts(screen(suite).findViewById(R.id.status_frame), new ArrayList<>()));
        ListView networks = list(suite, R.id.networks_list);
        List<String> networkRows = rows(networks);
        networkRows.forEach(row -> System.out.println("  " + row.replace("\n", " / ")));

        int vungle = networkRows.indexOf("Vungle | Integrated and configured");
        // The index from rows is the child's position because the tall screen lays out every row.
        networks.performItemClick(networks.getChildAt(vungle), vungle, vungle);
        idleUntil(() -> rows(list(suite, R.id.network_status_info_list)).size() > 6);
        ListView status = list(suite, R.id.network_status_info_list);
        System.out.println("Network screen " + ((TextView) screen(suite).findViewById(R.id.network_name)).getText() + ":");
        rows(status).forEach(row -> System.out.println("  " + row.replace("\n", " / ")));

        View row = status.getChildAt(rows(status).indexOf("Interstitial | " + VUNGLE_INTERSTITIAL + " | Request | Show"));
        row.findViewById(R.id.request).performClick();
        idleUntil(() -> row.findViewById(R.id.show).isEnabled());
        System.out.println("Request " + VUNGLE_INTERSTITIAL + ": fetched, Show enabled: " + row.findViewById(R.id.show).isEnabled());
        // Cleared so the printed log holds only what this show produced.
        ShadowLog.clear();
        row.findViewById(R.id.show).performClick();
        // Waits for the adapter's end-of-ad log line.
        idleUntil(() -> ShadowLog.getLogsForTag("FairBid").stream().anyMatch(log -> log.msg.equals("VungleAdapter onAdEnd")));
        System.out.println("Show " + VUNGLE_INTERSTITIAL + ", the adapter logged:");
        ShadowLog.getLogsForTag("FairBid").forEach(log -> System.out.println("  " + log.msg));

        // Back to the list (the screen's back control), then AdMob's banner row: Request puts the banner into the row, a tap on Show removes it.
        screen(suite).findViewById(R.id.back).performClick();
        idleUntil(() -> rows(list(suite, R.id.networks_list)).contains("AdMob | Integrated and configured"));
        networks = list(suite, R.id.networks_list);
        int adMob = rows(networks).indexOf("AdMob | Integrated and configured");
        networks.performItemClick(networks.getChildAt(adMob), adMob, adMob);
        idleUntil(() -> rows(list(suite, R.id.network_status_info_list)).contains("Banner | " + ADMOB_BANNER + " | Request | Show"));
        ListView adMobStatus = list(suite, R.id.network_status_info_list);
        View bannerRow = adMobStatus.getChildAt(rows(adMobStatus).indexOf("Banner | " + ADMOB_BANNER + " | Request | Show"));
        ViewGroup slot = bannerRow.findViewById(R.id.banner_placeholder);
        bannerRow.findViewById(R.id.request).performClick();
        idleUntil(() -> slot.getChildCount() > 0);
        View banner = slot.getChildAt(0);
        System.out.println("Request " + ADMOB_BANNER + ": banner in the row: " + banner.getClass().getSimpleName() + " " + banner.getWidth()
                + "x" + banner.getHeight() + " px, Show enabled: " + bannerRow.findViewById(R.id.show).isEnabled());
        // A touch sequence rather than performClick, so the button's touch handling runs.
        tap(bannerRow.findViewById(R.id.show));
        idleUntil(() -> slot.getChildCount() == 0);
        System.out.println("Tap on Show: banner in the row: " + (slot.getChildCount() > 0) + ", Show enabled: "
                + bannerRow.findViewById(R.id.show).isEnabled());
    }

    /** A finger's tap on the view: down, then up. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static View screen(Activity suite) {
        Fragment top = suite.getFragmentManager().findFragmentById(R.id.fragment_frame);
        // Until a fragment has a view, an empty View is returned; list() then yields null and
        // rows() an empty list instead of a crash.
        return top != null && top.getView() != null ? top.getView() : new View(suite);
    }

    private static ListView list(Activity suite, int id) {
        return screen(suite).findViewById(id);
    }

    /** Each row of a list (or the view itself) as its shown texts, joined by " | ". */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        // A view that isn't a ListView gives one row of all its texts, and null gives no rows.
        for (int i = 0; view instanceof ListView && i < ((ListView) view).getChildCount(); i++) {
            rows.add(String.join(" | ", texts(((ListView) view).getChildAt(i), new ArrayList<>())));
        }
        if (view != null && !(view instanceof ListView)) {
            rows.add(String.join(" | ", texts(view, new ArrayList<>())));
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> out) {
        // Hidden or gone subtrees add nothing, empty texts are skipped, and texts come in
        // depth-first order.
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

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        // Gives up silently after 15 s of wall clock; the next step then runs on whatever is
        // shown.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
