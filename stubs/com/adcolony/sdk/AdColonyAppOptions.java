/*
 * Stand-in for com.adcolony.sdk.AdColonyAppOptions: the options object handed to configure and read back and
 * written again for consent.
 */
package com.adcolony.sdk;

public class AdColonyAppOptions {
    private String originStore;
    private AdColonyUserMetadata userMetadata;
    private String gdprConsentString;

    public AdColonyAppOptions() {
    }

    public AdColonyAppOptions setOriginStore(String originStore) {
        this.originStore = originStore;
        return this;
    }

    public AdColonyAppOptions setUserMetadata(AdColonyUserMetadata userMetadata) {
        this.userMetadata = userMetadata;
        return this;
    }

    public AdColonyAppOptions setGDPRConsentString(String consent) {
        this.gdprConsentString = consent;
        return this;
    }

    public String getGDPRConsentString() {
        return gdprConsentString;
    }
}
