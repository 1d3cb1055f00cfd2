package com.fyber.fairbid.mediation.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.inneractive.sdk.config.GlobalConfig;
import com.fyber.inneractive.sdk.config.GlobalConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Collections;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class LtvGateTest {

    @Test
    public void adsEnabledBroadcastSwitchesAdsOnlyWithTheProviderPresentAndEnabled() throws Exception {
        try (StandinServer server = StandinServer.start(Paths.get("src/test/resources/standin-config.json"))) {
            System.setProperty("fairbid.config.endpoint", server.url(StandinServer.CONFIG_PATH));
            FairBid.start("test-app", Robolectric.buildActivity(Activity.class).setup().get());
        }
        LtvProviderHandler handler = MediationManager.getInstance().ltvProviderHandler;
        assertTrue(handler.hasGowSdk);

        handler.hasGowSdk = false; // as without the provider's SDK
        GlobalConfigManager.setGlobalConfig(globalConfig("1"));
        assertEquals("true", adsAllowedAfterBroadcast(handler, false));

        handler.hasGowSdk = true;
        GlobalConfigManager.setGlobalConfig(globalConfig("0"));
        assertEquals("true", adsAllowedAfterBroadcast(handler, false));

        GlobalConfigManager.setGlobalConfig(globalConfig("1"));
        assertEquals("false", adsAllowedAfterBroadcast(handler, false));
        assertEquals("true", adsAllowedAfterBroadcast(handler, true));
    }

    private static GlobalConfig globalConfig(String gowEnabled) {
        return new GlobalConfig(Collections.singletonMap("gow_enabled_fb2", gowEnabled));
    }

    private static String adsAllowedAfterBroadcast(LtvProviderHandler handler, boolean adsEnabled) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.gameofwhales.action.Message").setPackage(app.getPackageName())
                .putExtra("adsEnabled", adsEnabled));
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(handler.allowsAds());
    }
}
