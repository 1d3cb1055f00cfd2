/*
 * Writes auction debug logs with a fixed prefix of thread name, optional runner tag, ad type and
 * auction id. Both log methods return this so calls can be chained.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

public final class AuctionLogger {
    private final String auctionId;
    private final Constants.AdType adType;
    private final String instanceTag;

    AuctionLogger(@NonNull String auctionId, @NonNull Constants.AdType adType, AuctionRunner auctionRunner) {
        this.auctionId = auctionId;
        this.adType = adType;
        // The identity hash in hex tells apart lines from different AuctionRunner instances. It is
        // empty when no runner is given, and then the parenthesised part is left out.
        instanceTag = auctionRunner != null ? Integer.toHexString(System.identityHashCode(auctionRunner)) : "";
    }

    @NonNull
    private String buildMessage(String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(Thread.currentThread().getName()).append(": AuctionAgent");
        if (!TextUtils.isEmpty(instanceTag)) {
            builder.append('(').append(instanceTag).append(')');
        }
        // Produces for example "main: AuctionAgent(1a2b3c) - REWARDED - abc - started"; the tag
        // part is missing when instanceTag is empty.
        return builder.append(" - ").append(adType).append(" - ").append(auctionId).append(" - ").append(message).toString();
    }

    public final AuctionLogger log(String message) {
        Logger.debug(buildMessage(message));
        return this;
    }

    public final AuctionLogger log(String format, Object... args) {
        // Formatting with Locale.ENGLISH keeps numbers in the log the same whatever the device
        // locale is.
        Logger.debug(buildMessage(String.format(Locale.ENGLISH, format, args)));
        return this;
    }
}
