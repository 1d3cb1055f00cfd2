/*
 * Assembles the device and app parameters for requests from three layers: extra values added
 * through cacheParams, app facts computed once and cached, and per-call readings such as
 * identifiers, storage, locale, network, screen and stored privacy consent. Each call returns a
 * new map, so callers may change it freely. Later puts win, so cached facts override extras with
 * the same name. Extras named device_width and device_height take precedence over the screen
 * values.
 */
package com.fyber.fairbid.http.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.internal.SdkFrameworkHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeviceParams {

    /**
     * Built on the first getDeviceParams call under cacheLock and never rebuilt, so its values
     * come from the context passed that first time.
     */
    private static Map<String, String> cachedParams;
    /**
     * Values merged in by cacheParams. Entries are overwritten by key and are never removed by
     * this code.
     */
    private static Map<String, String> extraParams = Collections.synchronizedMap(new HashMap<String, String>());
    private static final Object cacheLock = new Object();

    /**
     * Generates a new <code>Map</code> instance with
     * all the device parameters
     * generated from the <code>Context</code> reference provided.
     *
     * @param context reference required to obtain the application info
     * @return a <code>Map</code> with all the device info from the application
     */
    public static Map<String, String> getDeviceParams(Context context) {

        Map<String, String> params;
        // Copying iterates the map, and iterating a synchronized map requires holding its own lock
        // to avoid concurrent modification.
        synchronized (extraParams) {
            params = new HashMap<>(extraParams);
        }

        synchronized (cacheLock) {

            if (cachedParams == null) {
                cachedParams = new HashMap<>();

                cachedParams.put("app_id", FairBid.config.appId);
                cachedParams.put("app_name", DeviceUtils.getAppName(context));
                cachedParams.put("app_version", DeviceUtils.getAppVersion(context));
                cachedParams.put("bundle_id", DeviceUtils.getBundleId(context));
                cachedParams.put("sdk_version", "2.6.0");
                cachedParams.put("os_version", Build.VERSION.RELEASE);
                cachedParams.put("device_meta_type", DeviceUtils.isTablet(context) ? "tablet" : "phone");
                cachedParams.put("device_model", Build.MODEL);
                cachedParams.put("device_type", Build.DEVICE);
                cachedParams.put("platform", "android");
                cachedParams.put("country_code", DeviceUtils.getCountryCode(context));

                if (SdkFrameworkHolder.framework != null) {
                    cachedParams.put("sdk_framework", SdkFrameworkHolder.framework);
                }
            }

            // Copied after the extras, so cached keys replace any extra with the same name.
            params.putAll(cachedParams);
        }

        String advertisingId = DeviceUtils.getAdvertisingId(context);

        // Falls back to the device ID when no advertising ID is available or ad tracking is
        // disabled. Otherwise the advertising ID serves as both device_id and advertising_id.
        if (advertisingId == null || DeviceUtils.isAdTrackingDisabled()) {
            params.put("device_id", DeviceUtils.getDeviceId(context));
        } else {
            params.put("device_id", advertisingId);
            params.put("advertising_id", DeviceUtils.getAdvertisingId(context));
            // Set to 1 when ad tracking is not limited and 0 when it is.
            params.put("tracking_enabled", !DeviceUtils.isAdTrackingLimited(context) ? "1" : "0");
        }

        try {
            //noinspection deprecation
            final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The cast to long makes the product 64-bit: 4096-byte blocks times 1,000,000
            // available blocks gives 4,096,000,000, which would overflow int.
            params.put("device_free_bytes", Long.toString(((long) stat.getBlockSize()) * stat.getAvailableBlocks()));
        } catch (Exception e) {
            // Any failure while reading storage reports zero free bytes instead of dropping the
            // key.
            params.put("device_free_bytes", "0");
        }

        Locale currentLocale = DeviceUtils.getLocale(context);
        if (currentLocale != null) {
            // Lowercasing with Locale.US keeps the result independent of the default locale, whose
            // rules, such as the Turkish dotted I, could change letters.
            params.put("locale_country", currentLocale.getCountry().toLowerCase(Locale.US));
            params.put("language", currentLocale.getLanguage().toLowerCase(Locale.US));
        }

        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // Network type 1 is wifi, 0 is mobile; mobile subtypes map to their radio technology
        String connectionType = null;
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            int subtype = activeNetworkInfo.getSubtype();
            if (type == ConnectivityManager.TYPE_WIFI) {
                connectionType = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        connectionType = "gprs";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        connectionType = "edge";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        connectionType = "umts";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        connectionType = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        connectionType = "evdo";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        connectionType = "rtt";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        connectionType = "hsdpa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        connectionType = "hsupa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        connectionType = "hspa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "iden";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        connectionType = "evdo_b";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = "lte";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        connectionType = "ehrpd";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        connectionType = "hspap";
                        break;
                    default:
                        // Unlisted mobile subtypes leave connection_type null. So do networks that
                        // are neither wifi nor mobile, and the case of no active network.
                        connectionType = null;
                        break;
                }
            }
        }
        // The key is always put, with a null value when the type is unknown.
        params.put("connection_type", connectionType);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Density is the scale factor relative to 160 dpi, so a 320 dpi screen gives "2.0".
        params.put("device_dpi", Float.toString(displayMetrics.density));

        // Width and height taken from the extras are kept, and the display values only fill in
        // when they are absent.
        if (!params.containsKey("device_width")) {
            params.put("device_width", String.valueOf(displayMetrics.widthPixels));
        }
        if (!params.containsKey("device_height")) {
            params.put("device_height", String.valueOf(displayMetrics.heightPixels));
        }
        // Orientation always uses the real display size, not any overridden width or height. A
        // square 1080 by 1080 display counts as portrait.
        params.put("orientation", displayMetrics.widthPixels > displayMetrics.heightPixels ? "landscape" : "portrait");

        SharedPreferences sharedPreferences = context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);

        // -1 is the default for a missing entry, so the key is sent only once a consent value has
        // been stored.
        int gdprConsent = sharedPreferences.getInt("gdpr_consent", -1);
        if (gdprConsent != -1) {
            params.put("gdpr_privacy_consent", Integer.toString(gdprConsent));
        }

        String gdprConsentString = sharedPreferences.getString("gdpr_consent_string", null);
        if (gdprConsentString != null) {
            params.put("gdpr_consent_string", gdprConsentString);
        }

        String iabUsPrivacyString = sharedPreferences.getString("iab_us_privacy_string", null);
        if (iabUsPrivacyString != null) {
            params.put("iab_us_privacy_string", iabUsPrivacyString);
        }

        return params;
    }


    /**
     * Merges values that later getDeviceParams calls add to their result. An empty map is skipped,
     * and duplicate keys replace earlier values.
     */
    public static void cacheParams(@NonNull Map<String, String> paramsMap) {
        if (!paramsMap.isEmpty()) {
            extraParams.putAll(paramsMap);
        }
    }

}
