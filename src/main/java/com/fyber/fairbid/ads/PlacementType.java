/*
 * The three ad formats an impression reports through getPlacementType.
 */
package com.fyber.fairbid.ads;

public enum PlacementType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
