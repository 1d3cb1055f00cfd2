package com.fyber.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.SdkFrameworkHolder;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.user.UserInfo;

import java.util.Collections;

/**
 * An app's activity that starts the SDK and prints the configuration that comes back; then it requests an
 * interstitial and a rewarded placement of the configuration, shows each once it is available, and requests a
 * placement the configuration lacks. It prints every listener call.
 * Its banner is shown at the bottom of the activity, hidden and shown again, moved into a ViewGroup of the
 * activity's layout, destroyed, shown in a popup window as under Unity, and a banner placement the configuration
 * lacks ends in an error; each step prints where the banner view is and its size.
 * AppLovin, Chartboost, IronSource and Unity Ads each serve an interstitial and a rewarded placement, AdMob an
 * interstitial, and AppLovin a banner after the steps above.
 * Then the exchange auction (runAuctionExamples): with the user's GDPR consent given, an interstitial, a rewarded
 * ad and a banner that the marketplace fills are shown, a placement whose waterfall fill beats the exchange is
 * served by TMN, a marketplace ad that is not shown expires and is unavailable, and a no-fill reply ends in the
 * unavailable call. At the end it opens the test suite.
 * AdColony, Mintegral and Tapjoy, the programmatic networks, each serve an interstitial and a rewarded placement
 * too, and in the auction step the exchange answers a PMN fill for Mintegral, which Mintegral loads from the bid.
 * The activity also does the LTV provider's part (LTV_PROVIDER_ACTION): once the companion SDK's served configuration
 * turns the provider on, the SDK asks for the user's status; the provider answers that ads are off, a banner show is
 * dropped, then it answers that ads are on and the banner shows (runLtvGateExample).
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "102960";
    public static final String INTERSTITIAL = "1001";
    public static final String REWARDED = "1002";
    public static final String UNKNOWN = "4711";
    /** An IronSource instance that the network's stand-in doesn't know: its fetch fails, the placement is unavailable. */
    public static final String UNKNOWN_TO_NETWORK = "4003";
    /**
     * The interstitial placements of AdMob, AppLovin, Chartboost, IronSource and Unity Ads and the rewarded ones of the
     * last four, requested and shown the same way. Some of their instances have a configured price.
     */
    public static final String[] NETWORK_INTERSTITIALS = {"1004", "2001", "3001", "4001", "5001"};
    public static final String[] NETWORK_REWARDED = {"2002", "3002", "4002", "5002"};
    public static final String BANNER = "1003";
    public static final String APPLOVIN_BANNER = "2003";
    public static final String EXCHANGE_INTERSTITIAL = "6001";
    public static final String EXCHANGE_REWARDED = "6002";
    public static final String EXCHANGE_BANNER = "6003";
    public static final String TMN_INTERSTITIAL = "6004";
    public static final String EXPIRING_INTERSTITIAL = "6005";
    public static final String NO_FILL_REWARDED = "6006";
    /** The placements of AdColony, Mintegral and Tapjoy, and the auction placement the exchange fills for Mintegral. */
    public static final String[] PMN_NETWORK_INTERSTITIALS = {"7001", "8001", "9001"};
    public static final String[] PMN_NETWORK_REWARDED = {"7002", "8002", "9002"};
    public static final String PMN_REWARDED = "8003";

    /** The LTV provider's messages, to and from the SDK. */
    public static final String LTV_PROVIDER_ACTION = "com.gameofwhales.action.Message";

    /** The listener calls for BANNER so far. */
    private static int bannerCalls;
    /**
     * Starts at 4 for the four ends counted from the start: INTERSTITIAL's onHide, REWARDED's
     * onCompletion, UNKNOWN's onUnavailable and the banner error for UNKNOWN in step 3. Every
     * other counted request adds one before it is made.
     */
    private int pending = 4;
    /**
     * Starts at 6 for the six auction placements requested at the top of runAuctionExamples;
     * PMN_REWARDED and the LTV gate's banner each add one there.
     */
    private int auctionPending = 6;
    /**
     * Index of the next case in nextBannerStep; only BANNER impressions advance it.
     */
    private int bannerStep;
    /**
     * Set by the first onUnavailable for UNKNOWN_TO_NETWORK, so its later ones never count down
     * pending.
     */
    private boolean unknownToNetworkDone;
    private FrameLayout bannerSlot;
    private FrameLayout appLovinSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FairBid.start(APP_ID, this);
        System.out.println("FairBid started with app id " + APP_ID);
        // The LTV provider's SDK in the app answers the SDK's user-status request.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the SDK's status request starts the gate example.
                if ("com.gameofwhales.userstatus.request".equals(intent.getStringExtra("gow_type"))) {
                    runLtvGateExample();
                }
            }
        }, new IntentFilter(LTV_PROVIDER_ACTION), Context.RECEIVER_NOT_EXPORTED);
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override public void onShow(String id, ImpressionData data) { print("Interstitial", id, "onShow " + describe(data)); }
            @Override public void onClick(String id) { print("Interstitial", id, "onClick"); }
            @Override public void onHide(String id) { print("Interstitial", id, "onHide"); done(); }
            @Override public void onShowFailure(String id, ImpressionData data) { print("Interstitial", id, "onShowFailure"); done(); }
            @Override public void onAvailable(String id) {
                print("Interstitial", id, "onAvailable, isAvailable=" + Interstitial.isAvailable(id));
                // Shown as soon as it is available; its onHide or onShowFailure then counts it
                // down once.
                Interstitial.show(id, ExampleActivity.this);
            }
            @Override public void onUnavailable(String id) {
                print("Interstitial", id, "onUnavailable");
                // Its automatic retries end the same way; only the first counts.
                if (!UNKNOWN_TO_NETWORK.equals(id) || !unknownToNetworkDone) {
                    // OR-assigned, so an unavailable call for another id never clears the flag.
                    unknownToNetworkDone |= UNKNOWN_TO_NETWORK.equals(id);
                    done();
                }
            }
            @Override public void onRequestStart(String id) { print("Interstitial", id, "onRequestStart"); }
        });
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override public void onShow(String id, ImpressionData data) { print("Rewarded", id, "onShow " + describe(data)); }
            @Override public void onClick(String id) { print("Rewarded", id, "onClick"); }
            // No done() here: a rewarded placement counts down on onCompletion or onShowFailure,
            // so it is counted once.
            @Override public void onHide(String id) { print("Rewarded", id, "onHide"); }
            @Override public void onShowFailure(String id, ImpressionData data) { print("Rewarded", id, "onShowFailure"); done(); }
            @Override public void onAvailable(String id) {
                print("Rewarded", id, "onAvailable");
                Rewarded.show(id, new RewardedOptions(Collections.singletonMap("level", "3")), ExampleActivity.this);
            }
            @Override public void onUnavailable(String id) { print("Rewarded", id, "onUnavailable"); done(); }
            @Override public void onCompletion(String id, boolean userRewarded) { print("Rewarded", id, "onCompletion userRewarded=" + userRewarded); done(); }
            @Override public void onRequestStart(String id) { print("Rewarded", id, "onRequestStart"); }
        });
        Interstitial.request(INTERSTITIAL);
        Rewarded.request(REWARDED);
        Interstitial.request(UNKNOWN);
        // Each count goes up before its request, so a callback can't bring pending to 0 while
        // requests are still uncounted.
        pending++;
        Interstitial.request(UNKNOWN_TO_NETWORK);
        for (String id : NETWORK_INTERSTITIALS) { pending++; Interstitial.request(id); }
        // A network plays one full-screen ad at a time, so its rewarded one comes after its interstitial.
        for (String id : NETWORK_REWARDED) { pending++; new Handler(getMainLooper()).postDelayed(() -> Rewarded.request(id), 5000); }
        for (String id : PMN_NETWORK_INTERSTITIALS) { pending++; Interstitial.request(id); }
        for (String id : PMN_NETWORK_REWARDED) { pending++; new Handler(getMainLooper()).postDelayed(() -> Rewarded.request(id), 5000); }

        // The layout, built in code: a title and an empty slot for the banner.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("FairBid example");
        layout.addView(title);
        bannerSlot = new FrameLayout(this);
        layout.addView(bannerSlot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        Banner.setBannerListener(new BannerListener() {
            @Override public void onLoad(String id) { print("Banner", id, "onLoad"); }
            // BANNER's impressions drive the step sequence; APPLOVIN_BANNER's go to their own
            // handler.
            @Override public void onShow(String id, ImpressionData data) { print("Banner", id, "onShow " + describe(data)); if (APPLOVIN_BANNER.equals(id)) appLovinBannerShown(); else nextBannerStep(); }
            @Override public void onClick(String id) { print("Banner", id, "onClick"); }
            @Override public void onRequestStart(String id) { print("Banner", id, "onRequestStart"); }
            @Override public void onError(String id, BannerError error) {
                print("Banner", id, "onError " + error.getFailure() + ": " + error.getErrorMessage());
                // Every banner error counts down pending; the UNKNOWN show in step 3 is one of the
                // four ends pending starts with.
                done();
            }
        });
        // The first show, with no options, goes to the bottom of the activity; its impression runs
        // case 0.
        Banner.show(BANNER, null, this);

        // Printing only: on an error the rest is skipped, and nothing here counts toward pending.
        MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.addListener(
                (MediationConfig config, Throwable error) -> {
                    if (error != null) {
                        System.out.println("No configuration: " + error);
                        return;
                    }
                    for (Placement placement : config.getMediateResponseParser().placements.values()) {
                        StringBuilder line = new StringBuilder("Placement " + placement.id + " " + placement.name
                                + " (" + placement.adType + "):");
                        for (AdUnit adUnit : placement.adUnits) {
                            for (NetworkModel model : adUnit.networkModels) {
                                line.append(' ').append(model.name).append('[').append(model.instanceId).append(']');
                            }
                        }
                        System.out.println(line);
                    }
                    AdapterPool pool = config.getAdapterPool();
                    System.out.println("Configured networks: " + config.getMediateResponseParser().networks.keySet());
                    System.out.println("Adapters in the pool: " + pool.primaryAdapters.keySet() + ", marketplace: " + pool.secondaryAdapters.keySet()
                            + " (networks without an adapter class on the classpath are left out)");
                    for (NetworkAdapter adapter : pool.primaryAdapters.values()) {
                        System.out.println("  " + adapter.getMarketingName() + " started: " + adapter.isInitialized());
                    }
                }, getMainExecutor());
    }

    /**
     * Runs after each banner impression: prints where the banner is, then takes the next step.
     */
    private void nextBannerStep() {
        // Looked up on each impression; null when the banner isn't in the activity's tree, as in
        // case 3, where it sits in a popup.
        BannerAdView view = findBanner(getWindow().getDecorView());
        // Post-increment, so the first impression runs case 0 and any impression after case 3
        // falls to default and does nothing.
        switch (bannerStep++) {
            case 0:
                printBanner(view, "at the bottom of the activity");
                // A click on the ad view while the banner is up, so onClick is printed.
                view.getChildAt(0).performClick();
                Banner.hide(BANNER);
                System.out.println("Banner " + BANNER + ": hidden, in the view tree: " + (findBanner(getWindow().getDecorView()) != null));
                // The impression of this show runs case 1.
                Banner.show(BANNER, null, this);
                break;
            case 1:
                printBanner(view, "shown again");
                // placeInContainer moves the banner into bannerSlot; case 2 checks that this is
                // its parent.
                Banner.show(BANNER, new BannerOptions().placeInContainer(bannerSlot), this);
                break;
            case 2:
                printBanner(view, "inside the layout's banner slot: " + (view.getParent() == bannerSlot));
                Banner.destroy(BANNER);
                // The view-tree check and the next show wait 500 ms of the main looper after the
                // destroy.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    System.out.println("Banner " + BANNER + ": destroyed, in the view tree: " + (findBanner(getWindow().getDecorView()) != null));
                    // Set before the show, so this show goes into a popup window that case 3
                    // finds; case 3 sets it back to null.
                    SdkFrameworkHolder.framework = "unity3d";
                    Banner.show(BANNER, null, this);
                }, 500);
                break;
            case 3:
                // Under Robolectric the app's popup windows are known to its shadow application.
                PopupWindow popup = shadowOf(getApplication()).getLatestPopupWindow();
                printBanner((BannerAdView) popup.getContentView(), "framework " + SdkFrameworkHolder.framework
                        + ", in a popup window: " + popup.isShowing() + ", in the activity's view tree: " + (view != null));
                Banner.destroy(BANNER);
                SdkFrameworkHolder.framework = null;
                // Ends in onError, one of the four ends pending starts with.
                Banner.show(UNKNOWN, null, this);
                showAppLovinBanner();
                break;
            default:
        }
    }

    /** AppLovin's banner, in a slot of its own under the banner slot, once the steps above are done. */
    private void showAppLovinBanner() {
        // Counted before the show; appLovinBannerShown counts it down.
        pending++;
        appLovinSlot = new FrameLayout(this);
        ((ViewGroup) bannerSlot.getParent()).addView(appLovinSlot);
        Banner.show(APPLOVIN_BANNER, new BannerOptions().placeInContainer(appLovinSlot), this);
    }

    /** Prints AppLovin's ad view in the slot, taps it and destroys the banner. */
    private void appLovinBannerShown() {
        // Slot, then banner view, then its first child, then the ad view; a different nesting
        // depth breaks these casts.
        View ad = ((ViewGroup) ((ViewGroup) appLovinSlot.getChildAt(0)).getChildAt(0)).getChildAt(0);
        System.out.println("Banner " + APPLOVIN_BANNER + ": ad view " + ad.getClass().getSimpleName() + " " + ad.getWidth() + "x"
                + ad.getHeight() + " px, attached: " + ad.isAttachedToWindow());
        ad.performClick();
        Banner.destroy(APPLOVIN_BANNER);
        done();
    }

    private static void printBanner(BannerAdView view, String where) {
        // view must be non-null with the ad view as child 0; callers pass the lookup in cases 0 to
        // 2 and the popup's content in case 3.
        View ad = view.getChildAt(0);
        System.out.println("Banner " + BANNER + ": banner view " + where + ", attached: " + view.isAttachedToWindow()
                + ", ad view " + ad.getClass().getSimpleName() + " " + ad.getWidth() + "x" + ad.getHeight() + " px (ad size "
                + view.getAdWidth() + "x" + view.getAdHeight() + ")");
    }

    /**
     * Depth-first, the first match wins; null when the tree holds no BannerAdView.
     */
    private static BannerAdView findBanner(View view) {
        if (view instanceof BannerAdView) {
            return (BannerAdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BannerAdView found = findBanner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * True once both shows and the unknown placement's request have ended.
     */
    public boolean isFinished() {
        // auctionPending counts down only from the auction listeners, so this is true only after
        // runAuctionExamples ran and each of its ends, the LTV banner included, has come in.
        return pending == 0 && auctionPending == 0;
    }

    private void done() {
        pending--;
        // Runs on the call that brings pending to 0, so the auction part starts once.
        if (pending == 0) {
            runAuctionExamples();
        }
    }

    private void runAuctionExamples() {
        // Consent is given before the auction requests, so they carry gdpr_privacy_consent, which
        // ExampleApp prints.
        UserInfo.setGdprConsent(true, this);
        System.out.println("UserInfo: GDPR consent given; the exchange placements run the auction");
        // Set only after pending reached 0; from here every ad call counts down auctionPending
        // instead.
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override public void onShow(String id, ImpressionData data) { print("Interstitial", id, "onShow " + describe(data)); }
            @Override public void onClick(String id) { print("Interstitial", id, "onClick"); }
            @Override public void onHide(String id) { print("Interstitial", id, "onHide"); auctionDone(); }
            @Override public void onShowFailure(String id, ImpressionData data) { print("Interstitial", id, "onShowFailure"); auctionDone(); }
            @Override public void onAvailable(String id) {
                print("Interstitial", id, "onAvailable, isAvailable=" + Interstitial.isAvailable(id));
                // EXPIRING_INTERSTITIAL is held 2 s before its show; that ends in onShowFailure or
                // onUnavailable, and either counts it down once.
                if (!EXPIRING_INTERSTITIAL.equals(id)) {
                    Interstitial.show(id, ExampleActivity.this);
                    return;
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    print("Interstitial", id, "not shown for 2 s, isAvailable=" + Interstitial.isAvailable(id) + "; showing it anyway");
                    Interstitial.show(id, ExampleActivity.this);
                }, 2000);
            }
            @Override public void onUnavailable(String id) { print("Interstitial", id, "onUnavailable"); auctionDone(); }
            @Override public void onRequestStart(String id) { print("Interstitial", id, "onRequestStart"); }
        });
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override public void onShow(String id, ImpressionData data) { print("Rewarded", id, "onShow " + describe(data)); }
            @Override public void onClick(String id) { print("Rewarded", id, "onClick"); }
            @Override public void onHide(String id) { print("Rewarded", id, "onHide"); }
            @Override public void onShowFailure(String id, ImpressionData data) { print("Rewarded", id, "onShowFailure"); auctionDone(); }
            @Override public void onAvailable(String id) { print("Rewarded", id, "onAvailable"); Rewarded.show(id, ExampleActivity.this); }
            @Override public void onUnavailable(String id) { print("Rewarded", id, "onUnavailable"); auctionDone(); }
            @Override public void onCompletion(String id, boolean userRewarded) { print("Rewarded", id, "onCompletion userRewarded=" + userRewarded); auctionDone(); }
            @Override public void onRequestStart(String id) { print("Rewarded", id, "onRequestStart"); }
        });
        Banner.setBannerListener(new BannerListener() {
            @Override public void onLoad(String id) { print("Banner", id, "onLoad"); }
            @Override public void onShow(String id, ImpressionData data) {
                print("Banner", id, "onShow " + describe(data));
                BannerAdView view = findBanner(getWindow().getDecorView());
                print("Banner", id, "at the bottom of the activity: " + (view != null) + ", ad size " + view.getAdWidth() + "x" + view.getAdHeight());
                // Destroyed right after its impression; the LTV gate's BANNER show ends here as
                // well.
                Banner.destroy(id);
                auctionDone();
            }
            @Override public void onClick(String id) { print("Banner", id, "onClick"); }
            @Override public void onRequestStart(String id) { print("Banner", id, "onRequestStart"); }
            @Override public void onError(String id, BannerError error) { print("Banner", id, "onError " + error.getFailure()); auctionDone(); }
        });
        Interstitial.request(EXCHANGE_INTERSTITIAL);
        Rewarded.request(EXCHANGE_REWARDED);
        Banner.show(EXCHANGE_BANNER, null, this);
        Interstitial.request(TMN_INTERSTITIAL);
        Interstitial.request(EXPIRING_INTERSTITIAL);
        Rewarded.request(NO_FILL_REWARDED);
        // For PMN_REWARDED.
        auctionPending++;
        Rewarded.request(PMN_REWARDED);
        // The LTV gate's banner, once the marketplace's first fetch has started the companion SDK (runLtvGateExample).
        auctionPending++;
    }

    /**
     * The provider answers that ads are off: a banner show is dropped, with no callback. Then it answers that ads are
     * on, and the banner shows.
     */
    private void runLtvGateExample() {
        System.out.println("LTV provider: the SDK asked for the user's status; the provider answers adsEnabled false");
        // setPackage keeps the answer inside this app, where the receiver is registered as not
        // exported. The answers carry no gow_type, so the receiver doesn't start this method
        // again.
        sendBroadcast(new Intent(LTV_PROVIDER_ACTION).setPackage(getPackageName()).putExtra("adsEnabled", false));
        Handler handler = new Handler(getMainLooper());
        // Posted after the answer is sent, so the show is queued behind it on the main looper.
        handler.post(() -> {
            // print counts only BANNER's listener calls; a difference of 0 over 2 s means the show
            // was dropped.
            int callsBefore = bannerCalls;
            Banner.show(BANNER, null, this);
            handler.postDelayed(() -> {
                System.out.println("Banner " + BANNER + ": shown while ads are off; listener calls in 2 s: " + (bannerCalls - callsBefore)
                        + ", banner view in the view tree: " + (findBanner(getWindow().getDecorView()) != null));
                System.out.println("LTV provider: adsEnabled true");
                sendBroadcast(new Intent(LTV_PROVIDER_ACTION).setPackage(getPackageName()).putExtra("adsEnabled", true));
                // Posted behind the true answer the same way; this show's impression is the LTV
                // banner that auctionPending counts.
                handler.post(() -> Banner.show(BANNER, null, this));
            }, 2000);
        });
    }

    private void auctionDone() {
        // Pre-decrement: the test suite opens on the call that reaches 0, and TestSuiteTour takes
        // that started activity.
        if (--auctionPending == 0) {
            // All ads have run: the developer checks the integration in the test suite.
            FairBid.showTestSuite(this);
        }
    }

    private static void print(String type, String placementId, String call) {
        // Only BANNER's calls are counted, for runLtvGateExample; the counter is static because
        // print is.
        if (type.equals("Banner") && BANNER.equals(placementId)) {
            bannerCalls++;
        }
        System.out.println(type + " " + placementId + ": " + call);
    }

    /**
     * Expects non-null data.
     */
    private static String describe(ImpressionData data) {
        return "(" + data.getPlacementType() + ", demand source " + data.getDemandSource() + ", instance "
                + data.getNetworkInstanceId() + ", rendered by " + data.getRenderingSdk() + " " + data.getRenderingSdkVersion()
                + ", " + data.getPriceAccuracy() + " " + data.getNetPayout() + " " + data.getCurrency()
                + ", depth " + data.getImpressionDepth() + ", impression " + data.getImpressionId() + ")";
    }
}
