/*
 * Stand-in for the companion ad SDK's error codes (com.fyber.inneractive.sdk.external.InneractiveErrorCode).
 */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    /** The response carries no markup. */
    NO_FILL,
    /** The markup does not fit its content type. */
    INVALID_INPUT,
    /** The creative's resources could not be loaded. */
    LOAD_FAILED
}
