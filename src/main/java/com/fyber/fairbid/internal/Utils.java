package com.fyber.fairbid.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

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
        String value = map.get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean classExists(@NonNull String className) {
        try {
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
}
