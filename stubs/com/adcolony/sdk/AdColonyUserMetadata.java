/*
 * Stand-in for com.adcolony.sdk.AdColonyUserMetadata: the user data set on the app options.
 */
package com.adcolony.sdk;

import android.location.Location;

/**
 * Values are only stored; unlike the real SDK, they never reach any ad request.
 */
public class AdColonyUserMetadata {
    private int age;
    private Location location;
    private String zipCode;
    private String gender;

    public AdColonyUserMetadata() {
    }

    public AdColonyUserMetadata setUserAge(int age) {
        this.age = age;
        return this;
    }

    public AdColonyUserMetadata setUserLocation(Location location) {
        this.location = location;
        return this;
    }

    public AdColonyUserMetadata setUserZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }

    public AdColonyUserMetadata setUserGender(String gender) {
        this.gender = gender;
        return this;
    }
}
