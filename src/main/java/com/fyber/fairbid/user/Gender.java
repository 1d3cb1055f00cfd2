package com.fyber.fairbid.user;

/**
 * The user's gender as the app gives it; code is the value sent to the server.
 */
public enum Gender {
    /**
     * Each code is one lower-case letter; UNKNOWN ("u") is what UserInfo falls back to.
     */
    MALE("m"),
    FEMALE("f"),
    OTHER("o"),
    UNKNOWN("u");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
