/*
 * Stand-in for com.adcolony.sdk.AdColonyReward: the outcome of a rewarded view for a zone.
 */
package com.adcolony.sdk;

public class AdColonyReward {
    final String zoneId;
    private final boolean success;

    AdColonyReward(String zoneId, boolean success) {
        this.zoneId = zoneId;
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
