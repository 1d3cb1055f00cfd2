/*
 * Stand-in for com.google.ads.mediation.admob.AdMobAdapter: the class that keys the network extras bundle
 * given to com.google.android.gms.ads.AdRequest.Builder.addNetworkExtrasBundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
