/*
 * Stand-in for com.adcolony.sdk.AdColonyZone: the zone passed back when a request is not filled.
 */
package com.adcolony.sdk;

public class AdColonyZone {
    final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }
}
