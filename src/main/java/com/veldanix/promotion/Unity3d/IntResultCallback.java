package com.veldanix.promotion.Unity3d;

/**
 * Callback implemented on the C# side (AndroidJavaProxy) that receives an integer result,
 * e.g. a PromotionResultEnum value.
 */
public interface IntResultCallback
{
    /**
     * The int is a GetValue() number, which the C# side mirrors.
     */
    void OnResult(int value);
}
