/*
 * Checks the consent flow in a GDPR country. ShowPromotion opens an AlertDialog before giving any
 * result, and the button chosen decides both the reported result and the stored opt-in status. The
 * second test checks that the SIM country decides the GDPR check, and that the default locale is
 * used when the SIM gives no country.
 */
package com.veldanix.promotion.Unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.veldanix.promotion.GDPROptInStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Locale;

public class GdprConsentTest extends BridgeTestBase
{
    @Test
    public void firstLaunchInGdprCountryOpensConsentWindowAndAnswersTheChoice()
    {
        country("de");
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue()), results);
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());

        // Clearing the stored preferences forgets the first choice, so the next call acts as a
        // first launch and asks again.
        game.getSharedPreferences("veldanix_promotion", Context.MODE_PRIVATE).edit().clear().commit();
        results.clear();
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue()), results);
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    public void countryComesFromSimElseLocale()
    {
        Locale locale = Locale.getDefault();
        try
        {
            // The locale is Germany and the SIM says US, so the SIM wins; with an empty SIM code
            // the locale's country counts. The default locale is restored afterwards, since it is
            // global to the JVM.
            Locale.setDefault(Locale.GERMANY);
            country("us");
            assertFalse(Unity3dHelper.IsVeldanixCountryGdpr());
            country("");
            assertTrue(Unity3dHelper.IsVeldanixCountryGdpr());
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    private void choose(int button)
    {
        // The close callback is not under test here, so an empty one is passed.
        Unity3dHelper.ShowPromotion(results::add, () -> { });
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals(Collections.emptyList(), results);
        consent.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
