package com.veldanix.promotion.Unity3d;

/**
 * Callback implemented on the C# side (AndroidJavaProxy) that receives a boolean result,
 * e.g. whether the user accepted the GDPR consent window.
 */
public interface BoolResultCallback
{
    /**
     * GdprHelper calls this on the UI thread, after the choice is stored.
     */
    void OnResult(boolean value);
}
