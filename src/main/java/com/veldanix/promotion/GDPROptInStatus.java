package com.veldanix.promotion;

/**
 * GDPR opt-in status kept on the device. The values are stored and passed to the C# side, so
 * they are fixed.
 */
public enum GDPROptInStatus
{
    GDPR_FIRST_LAUNCH(0),
    GDPR_ACCEPTED(1),
    GDPR_REFUSED(2),
    NOT_GDPR_COUNTRY(3);

    /**
     * The stored number. FromValue matches on it rather than the ordinal, so the declaration order
     * may change but these numbers may not.
     */
    private final int value;

    GDPROptInStatus(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }

    /**
     * An unknown value maps to GDPR_FIRST_LAUNCH, so the choice is asked again.
     */
    public static GDPROptInStatus FromValue(int value)
    {
        for (GDPROptInStatus status : values())
        {
            if (status.value == value)
                return status;
        }
        return GDPR_FIRST_LAUNCH;
    }
}
