package com.veldanix.promotion.Unity3d;

/**
 * Callback implemented on the C# side (AndroidJavaProxy) that carries no value.
 */
public interface SimpleCallback
{
    /**
     * Same shape as PromotionClosedCallback: a single call that carries no value.
     */
    void OnCallback();
}
