package com.fyber.fairbid.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.fyber.FairBid;
import com.fyber.fairbid.http.request.DeviceParams;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.adapters.FacebookAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void privacyChoicesLandInThePrivacyPrefsAndConsentReachesEveryStartedAdapter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserInfo.setGdprConsent(false, app);
        try (StandinServer server = StandinServer.start(Paths.get("src/test/resources/standin-config.json"))) {
            System.setProperty("fairbid.config.endpoint", server.url(StandinServer.CONFIG_PATH));
            FairBid.start("test-app", Robolectric.buildActivity(Activity.class).setup().get());
            MediationConfig config = MediationManager.getInstance().mediateEndpointRequester.configurationCacheFuture.get(10, TimeUnit.SECONDS);
            FacebookAdapter adapter = (FacebookAdapter) config.getAdapterPool().getAdapter("facebook");
            adapter.adapterStarted.get(5, TimeUnit.SECONDS);
            for (int i = 0; i < 100 && adapter.gdprConsent != 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(0, adapter.gdprConsent);

            UserInfo.setGdprConsent(true, app);
            UserInfo.setGdprConsentString("consent-string", app);
            UserInfo.setIabUsPrivacyString("1YNN", app);

            assertEquals(1, adapter.gdprConsent);
            Map<String, String> params = DeviceParams.getDeviceParams(app);
            assertEquals("1", params.get("gdpr_privacy_consent"));
            assertEquals("consent-string", params.get("gdpr_consent_string"));
            assertEquals("1YNN", params.get("iab_us_privacy_string"));
        }
    }
}
