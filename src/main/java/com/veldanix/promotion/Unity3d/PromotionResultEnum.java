package com.veldanix.promotion.Unity3d;

/**
 * Results passed to the C# side through IntResultCallback. The C# side mirrors these values,
 * so they are fixed: 0..5 in declaration order.
 */
public enum PromotionResultEnum
{
    PROMOTION_LOADED(0),
    PROMOTION_LOADED_WITH_VIDEO(1),
    PROMOTION_FAILED_ALREADY_IN_PROGRESS(2),
    PROMOTION_FAILED_UNDEFINED_ERROR(3),
    __PROMOTION_GDPR_ACCEPTED(4),
    __PROMOTION_GDPR_REFUSED(5);

    /**
     * Only these numbers cross to C#, never ordinal(), so changing one breaks the mirrored values.
     */
    private final int value;

    PromotionResultEnum(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }
}
