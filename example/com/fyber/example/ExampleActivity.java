package com.fyber.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.Placement;

import java.util.Collections;

/**
 * An app's activity that starts the SDK and prints the configuration that comes back; then it requests an
 * interstitial and a rewarded placement of the configuration, shows each once it is available, and requests a
 * placement the configuration lacks. It prints every listener call.
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "102960";
    public static final String INTERSTITIAL = "1001";
    public static final String REWARDED = "1002";
    public static final String UNKNOWN = "4711";
    /** The placements of AppLovin, Chartboost, IronSource and Unity Ads, requested and shown the same way. */
    public static final String[] NETWORK_INTERSTITIALS = {"2001", "3001", "4001", "5001"};
    public static final String[] NETWORK_REWARDED = {"2002", "3002", "4002", "5002"};

    private int pending = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FairBid.start(APP_ID, this);
        System.out.println("FairBid started with app id " + APP_ID);
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override public void onShow(String id, ImpressionData data) { print("Interstitial", id, "onShow " + describe(data)); }
            @Override public void onClick(String id) { print("Interstitial", id, "onClick"); }
            @Override public void onHide(String id) { print("Interstitial", id, "onHide"); done(); }
            @Override public void onShowFailure(String id, ImpressionData data) { print("Interstitial", id, "onShowFailure"); done(); }
            @Override public void onAvailable(String id) {
                print("Interstitial", id, "onAvailable, isAvailable=" + Interstitial.isAvailable(id));
                Interstitial.show(id, ExampleActivity.this);
            }
            @Override public void onUnavailable(String id) { print("Interstitial", id, "onUnavailable"); done(); }
            @Override public void onRequestStart(String id) { print("Interstitial", id, "onRequestStart"); }
        });
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override public void onShow(String id, ImpressionData data) { print("Rewarded", id, "onShow " + describe(data)); }
            @Override public void onClick(String id) { print("Rewarded", id, "onClick"); }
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
        for (String id : NETWORK_INTERSTITIALS) { pending++; Interstitial.request(id); }
        // A network plays one full-screen ad at a time, so its rewarded one comes after its interstitial.
        for (String id : NETWORK_REWARDED) { pending++; new Handler(getMainLooper()).postDelayed(() -> Rewarded.request(id), 5000); }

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
     * True once both shows and the unknown placement's request have ended.
     */
    public boolean isFinished() {
        return pending == 0;
    }

    private void done() {
        pending--;
    }

    private static void print(String type, String placementId, String call) {
        System.out.println(type + " " + placementId + ": " + call);
    }

    private static String describe(ImpressionData data) {
        return "(" + data.getPlacementType() + ", demand source " + data.getDemandSource() + ", instance "
                + data.getNetworkInstanceId() + ", rendered by " + data.getRenderingSdk() + " " + data.getRenderingSdkVersion()
                + ", " + data.getPriceAccuracy() + " " + data.getNetPayout() + " " + data.getCurrency()
                + ", depth " + data.getImpressionDepth() + ", impression " + data.getImpressionId() + ")";
    }
}
