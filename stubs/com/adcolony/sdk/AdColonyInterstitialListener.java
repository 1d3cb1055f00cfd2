/*
 * Stand-in for com.adcolony.sdk.AdColonyInterstitialListener: the abstract listener a request reports to. Only
 * onRequestFilled must be implemented; the other callbacks do nothing unless overridden.
 */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public AdColonyInterstitialListener() {
    }

    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }

    public void onExpiring(AdColonyInterstitial ad) {
    }

    public void onClicked(AdColonyInterstitial ad) {
    }
}
