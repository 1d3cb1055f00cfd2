package com.fyber.fairbid.internal.notch;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * A set of static utils for checking notch featrue and get the notch size
 */
public final class NotchUtils {

    /**
     * Check if notch feature is on or off (only checked below Android P)
     *
     * @param ctx The given context
     * @return true if notch is enabled, false otherwise
     */
    public static boolean hasNotch(Context ctx) {
        boolean hasNotch = false;
        // On API 28 and later this always returns false without trying the reflective lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                ClassLoader cl = ctx.getClassLoader();
                Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                // Any failure, including a missing class or a null result when unboxing, leaves
                // the answer false.
                hasNotch = (Boolean) get.invoke(HwNotchSizeUtil);
            } catch (Throwable e) {
                // ignore
            }
        }
        return hasNotch;
    }

    /**
     * The notch size in case the notch feature is on
     *
     * @param ctx The given context
     * @return the notch size, or {0, 0} if it could not be read
     */
    public static int[] getNotchSize(Context ctx) {
        // This default is what callers get whenever the reflective call throws for any reason.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = ctx.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // Unlike hasNotch, this lookup runs on every API level.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
            // ignore
        }
        return ret;
    }

}
