package com.fyber.example;

import android.app.Activity;
import android.os.Bundle;

import com.fyber.FairBid;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.AdUnit;
import com.fyber.fairbid.sdk.placements.Placement;

/**
 * An app's activity that starts the SDK and prints the configuration that comes back.
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "102960";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FairBid.start(APP_ID, this);
        System.out.println("FairBid started with app id " + APP_ID);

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
}
