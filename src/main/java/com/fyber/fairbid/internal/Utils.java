package com.fyber.fairbid.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Pattern;

public final class Utils {

    /**
     * A dotted version such as "9.4.2" or "9.2"; group 1 is the major version.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.\\d+)*");

    private Utils() {
    }

    /**
     * An instance for callers that take their helpers as a dependency.
     */
    public static final class Helper {
    }

    public static String getValueOrDefault(@NonNull Map<String, String> map, String key, String defaultValue) {
        // A key mapped to null also yields defaultValue.
        String value = map.get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean classExists(@NonNull String className) {
        try {
            // Class.forName also initialises the class, running its static initialisers.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * The value of a static field, as a string, read by reflection; defaultValue if the class or field is absent.
     */
    public static String getStaticFieldValue(@NonNull String className, @NonNull String fieldName, String defaultValue) {
        try {
            Field field = Class.forName(className).getField(fieldName);
            // getField finds public fields only. A field holding null gives the string "null", not
            // defaultValue. An instance field fails here and gives defaultValue.
            return String.valueOf(field.get(null));
        } catch (Exception | LinkageError e) {
            return defaultValue;
        }
    }

    /**
     * Networks serve test ads to a debuggable build of the app.
     */
    public static boolean isTestMode(@NonNull Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Compares dotted numeric versions part by part ("11.12.2" is at least "11.9"); a missing or non-numeric part
     * counts as 0.
     */
    public static boolean isVersionAtLeast(String version, @NonNull String minimum) {
        // A null version has no parts, so it meets only a minimum whose parts are all zero.
        String[] have = version == null ? new String[0] : version.split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int diff = versionPart(have, i) - versionPart(need, i);
            if (diff != 0) {
                // The first differing part decides: "11.12.2" against "11.9" compares 12 with 9,
                // so the result is true. Versions equal throughout, such as "1.0" and "1", count
                // as at least.
                return diff > 0;
            }
        }
        return true;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            // Parts are trimmed, so " 4" parses; "4-beta" does not parse and counts as 0.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the app's manifest declares the activity class.
     */
    public static boolean isActivityDeclared(@NonNull Context context, @NonNull String className) {
        try {
            // The ComponentName takes the context's own package name.
            context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
