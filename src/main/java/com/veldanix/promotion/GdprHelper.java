package com.veldanix.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.fyber.fairbid.sdk.R;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * GDPR consent of the player: the opt-in status stored in the app's private preferences, whether
 * the device is in a country where GDPR applies, and the consent window that asks for it.
 */
public class GdprHelper
{
    /**
     * answer and preferences() both use this file and key. If either is renamed, devices that
     * already chose read back GDPR_FIRST_LAUNCH.
     */
    static final String PREFERENCES = "veldanix_promotion";
    static final String KEY_OPTIN_STATUS = "gdpr_optin_status";

    /** EU member states, the other EEA states (IS, LI, NO) and the United Kingdom (UK GDPR). */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    private static final GdprHelper instance = new GdprHelper();

    /**
     * setActivity has to be called before any other method. Each of them reads activity, and a
     * null one throws NullPointerException.
     */
    private Activity activity;

    public static GdprHelper getInstance()
    {
        return instance;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The stored status; GDPR_FIRST_LAUNCH until a choice or the non-GDPR country is stored.
     */
    public GDPROptInStatus IsVeldanixGdprOptin()
    {
        return GDPROptInStatus.FromValue(preferences().getInt(KEY_OPTIN_STATUS, GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()));
    }

    public void SetNotGDPRCountry()
    {
        store(GDPROptInStatus.NOT_GDPR_COUNTRY);
    }

    /**
     * The country comes from the SIM, else the mobile network, else the device locale.
     */
    public boolean IsVeldanixCountryGdpr()
    {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM and network give lowercase ISO codes, for example "fr". Either one can be empty
        // when there is no SIM or no network.
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if ((country == null || country.isEmpty()) && telephony != null)
            country = telephony.getNetworkCountryIso();
        if (country == null || country.isEmpty())
            country = Locale.getDefault().getCountry();
        // An empty locale country matches nothing, so the result is false. The fixed locale
        // upper-cases "it" to "IT" whatever the device language is.
        return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Shows the consent window on the UI thread; its buttons store GDPR_ACCEPTED or GDPR_REFUSED
     * and then answer the callback with true or false.
     */
    public void OpenVeldanixGdprWindow(final BoolResultCallback callback)
    {
        // Captured once, so the buttons write through the activity current at call time even if
        // setActivity changes it later.
        final Activity host = activity;
        host.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(host)
                        .setTitle(R.string.veldanix_gdpr_title)
                        .setMessage(R.string.veldanix_gdpr_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.veldanix_gdpr_accept, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                answer(host, true, callback);
                            }
                        })
                        .setNegativeButton(R.string.veldanix_gdpr_refuse, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                answer(host, false, callback);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The choice is stored before the callback runs. apply() updates the preferences in memory at
     * once, so a read inside the callback already sees it.
     */
    private void answer(Activity host, boolean accepted, BoolResultCallback callback)
    {
        host.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(KEY_OPTIN_STATUS, (accepted ? GDPROptInStatus.GDPR_ACCEPTED : GDPROptInStatus.GDPR_REFUSED).GetValue())
                .apply();
        if (callback != null)
            callback.OnResult(accepted);
    }

    private void store(GDPROptInStatus status)
    {
        preferences().edit().putInt(KEY_OPTIN_STATUS, status.GetValue()).apply();
    }

    private SharedPreferences preferences()
    {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
