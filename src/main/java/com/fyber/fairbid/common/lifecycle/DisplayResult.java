/*
 * Each instance is either a success, with no error and an optional banner, or a failure, with
 * error info and no banner. The constructor chosen sets isSuccess, and the shared constants cover
 * common cases.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;

/**
 * The outcome of one display attempt: a success (for banners carrying the banner) or an error.
 */
public final class DisplayResult {

    public enum ErrorType {
        REQUEST_ERROR, NOT_READY, INTERNAL_ERROR, TIMEOUT
    }

    public static class ErrorInfo {
        public final ErrorType type;
        public final String message;
        public final RequestFailure requestFailure;

        public ErrorInfo(@NonNull ErrorType type, String message, @Nullable RequestFailure requestFailure) {
            this.type = type;
            this.message = message;
            this.requestFailure = requestFailure;
        }
    }

    /**
     * Adds nothing to ErrorInfo and is built with the same three values.
     */
    public static final class Error extends ErrorInfo {
        public Error(@NonNull ErrorType type, String message, @Nullable RequestFailure requestFailure) {
            super(type, message, requestFailure);
        }
    }

    /**
     * The cast picks the success constructor, since a bare null would match both constructors. The
     * result is a success with no banner.
     */
    public static final DisplayResult SUCCESS = new DisplayResult((BannerWrapper) null);
    /**
     * Shared instances carry the reason an ad could not be shown, together with the matching
     * RequestFailure.
     */
    public static final DisplayResult NOT_READY = new DisplayResult(new ErrorInfo(ErrorType.NOT_READY, "The ad is not ready", RequestFailure.UNAVAILABLE));
    public static final DisplayResult NOT_SUPPORTED = new DisplayResult(new ErrorInfo(ErrorType.REQUEST_ERROR, "Not supported", RequestFailure.CONFIGURATION_ERROR));

    public final boolean isSuccess;
    @Nullable
    public final ErrorInfo errorInfo;
    @Nullable
    public final BannerWrapper bannerWrapper;

    /**
     * A success; bannerWrapper is the loaded banner, or null for other ad types.
     */
    public DisplayResult(@Nullable BannerWrapper bannerWrapper) {
        this.isSuccess = true;
        this.errorInfo = null;
        this.bannerWrapper = bannerWrapper;
    }

    public DisplayResult(@NonNull ErrorInfo errorInfo) {
        this.isSuccess = false;
        this.errorInfo = errorInfo;
        this.bannerWrapper = null;
    }

    /**
     * Returns null for a success, as does getRequestFailure.
     */
    @Nullable
    public String getErrorMessage() {
        return errorInfo != null ? errorInfo.message : null;
    }

    @Nullable
    public RequestFailure getRequestFailure() {
        return errorInfo != null ? errorInfo.requestFailure : null;
    }

    @NonNull
    @Override
    public String toString() {
        // The failure branch reads errorInfo, which the error constructor always sets. For
        // example, NOT_READY prints "DisplayResult{NOT_READY: The ad is not ready}".
        return isSuccess ? "DisplayResult{success}" : "DisplayResult{" + errorInfo.type + ": " + errorInfo.message + "}";
    }
}
