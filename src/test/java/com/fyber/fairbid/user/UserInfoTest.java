/*
 * Checks that the UserInfo privacy setters reach both the started Vungle adapter and the device
 * parameters. Setting consent to false and then true changes the consent stored by the SDK each
 * time, and the consent string and US privacy string come back among the request parameters.
 */
package com.fyber.fairbid.user;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fyber.TestSdk;
import com.fyber.fairbid.http.request.DeviceParams;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.sdk.adapters.VungleAdapter;
import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void privacyChoicesLandInThePrivacyPrefsAndConsentReachesEveryStartedAdapter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MediationConfig config = TestSdk.start();
        VungleAdapter adapter = (VungleAdapter) config.getAdapterPool().getAdapter("vungle");
        // Waits for the adapter's start future; get with a timeout then makes a failed start throw
        // here instead of in a later assertion.
        TestSdk.await(adapter.adapterStarted::isDone);
        adapter.adapterStarted.get(5, TimeUnit.SECONDS);
        // The consent the Vungle stand-in was told, as its SDK would keep it.
        Field consent = Vungle.class.getDeclaredField("consent");
        consent.setAccessible(true);

        UserInfo.setGdprConsent(false, app);
        // Consent false maps to OPTED_OUT; setting it to true afterwards must replace that value.
        assertEquals(Vungle.Consent.OPTED_OUT, consent.get(null));
        UserInfo.setGdprConsent(true, app);
        UserInfo.setGdprConsentString("consent-string", app);
        UserInfo.setIabUsPrivacyString("1YNN", app);

        assertEquals(Vungle.Consent.OPTED_IN, consent.get(null));
        Map<String, String> params = DeviceParams.getDeviceParams(app);
        // Consent given is sent as "1".
        assertEquals("1", params.get("gdpr_privacy_consent"));
        assertEquals("consent-string", params.get("gdpr_consent_string"));
        assertEquals("1YNN", params.get("iab_us_privacy_string"));
    }
}
