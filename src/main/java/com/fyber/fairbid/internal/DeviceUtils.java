package com.fyber.fairbid.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Device, app and advertising-id facts for request parameters.
 */
public final class DeviceUtils {

    private static final String ZERO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * The last advertising id lookup: the id and whether the user limited ad tracking.
     */
    private static volatile String advertisingId;
    /**
     * Kept from the last successful lookup; a failed lookup clears advertisingId but leaves this
     * value.
     */
    private static volatile boolean limitAdTracking;

    private DeviceUtils() {
    }

    /**
     * The lower-case hex digest of the text's UTF-8 bytes; "SHA512" and the like name SHA-512 and its kin. Null for an
     * unknown algorithm.
     */
    @Nullable
    public static String hash(String text, String algo) {
        try {
            // A hyphen is inserted only after "SHA" followed by a digit. "SHA256" becomes
            // "SHA-256", while "SHA-256" and "MD5" pass unchanged.
            MessageDigest digest = MessageDigest.getInstance(algo.replaceFirst("^SHA(?=\\d)", "SHA-"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two digits per byte; the formatter treats a byte as unsigned, so -1 prints "ff".
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * URL-safe Base64 of the UTF-8 text, without padding or line breaks.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Nullable
    public static String getAppVersion(Context context) {
        try {
            // versionName itself can be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screens count as tablets; an undefined size (0) does not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The country of the mobile network, else of the SIM, else of the locale.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (!TextUtils.isEmpty(telephony.getNetworkCountryIso())) {
                return telephony.getNetworkCountryIso();
            }
            if (!TextUtils.isEmpty(telephony.getSimCountryIso())) {
                return telephony.getSimCountryIso();
            }
        }
        Locale locale = getLocale(context);
        // Empty string when nothing is known.
        return locale != null ? locale.getCountry() : "";
    }

    /**
     * The Google Play services advertising id, looked up by reflection; null when Play services is absent or the
     * lookup fails. Must not run on the main thread.
     */
    @Nullable
    public static String getAdvertisingId(Context context) {
        try {
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            // Both values are read from the same info object, so the id and the flag come from one
            // lookup.
            limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            advertisingId = null;
        }
        return advertisingId;
    }

    /**
     * True when the last advertising id looked up is the zeroed id, which the device hands out once the user has
     * opted out of ad personalisation.
     */
    public static boolean isAdTrackingDisabled() {
        return ZERO_ADVERTISING_ID.equals(advertisingId);
    }

    public static boolean isAdTrackingLimited(Context context) {
        // A null id, whether never looked up or left by a failed lookup, triggers a fresh lookup,
        // which may block like getAdvertisingId.
        if (advertisingId == null) {
            getAdvertisingId(context);
        }
        return limitAdTracking;
    }

    @Nullable
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Nullable
    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * True on an Amazon device, whose apps come from Amazon's app store.
     */
    public static boolean isAmazonAppStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True when the class is present and has a public method of that name.
     */
    public static boolean isMethodAvailable(String className, String methodName) {
        try {
            // getMethods includes inherited public methods, and any overload with the name counts.
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError covers a class that is present but fails to load or link.
            return false;
        }
        return false;
    }
}
