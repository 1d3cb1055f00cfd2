/*
 * Holds one immutable bid for the auction: the network, its placement and price, plus fields that
 * are present depending on which constructor made the bid. Four package-private constructors each
 * fill a subset of the fields and set the rest to null, false or 0.0. A static helper reads the
 * returned ad type from response headers, and BidOutcome carries success or an error message.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.MediationPlacement;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Map;

import org.json.JSONObject;

public final class AuctionBid {
    final String networkName;
    final NetworkModel.Info networkInfo;
    final MediationPlacement placement;
    final String bidId;
    final String sessionId;
    final String creativeId;
    final String currency;
    final double price;
    final boolean enabled;
    final JSONObject extras;
    final String token;
    final JSONObject payload;
    final com.fyber.inneractive.sdk.k.a adContentType;
    final MediationPlacement fallbackPlacement;

    /**
     * An empty bid: every reference is null, the price is 0.0 and the bid is not enabled.
     */
    AuctionBid() {
        this.networkName = null;
        this.price = 0.0;
        this.networkInfo = null;
        this.adContentType = null;
        this.placement = null;
        this.fallbackPlacement = null;
        this.currency = null;
        this.bidId = null;
        this.sessionId = null;
        this.creativeId = null;
        this.enabled = false;
        this.extras = null;
        this.token = null;
        this.payload = null;
    }

    /**
     * A payload-carrying bid. Currency, bidId, sessionId and creativeId stay null, so none of the
     * constructors sets both a payload and bid identifiers.
     */
    AuctionBid(String networkName, NetworkModel.Info networkInfo, MediationPlacement placement, JSONObject payload, double price, boolean enabled, JSONObject extras, com.fyber.inneractive.sdk.k.a inneractiveAdContentType, MediationPlacement inneractiveFallbackPlacement, String token) {
        this.networkName = networkName;
        this.networkInfo = networkInfo;
        this.placement = placement;
        this.payload = payload;
        this.price = price;
        this.enabled = enabled;
        this.extras = extras;
        this.adContentType = inneractiveAdContentType;
        this.fallbackPlacement = inneractiveFallbackPlacement;
        this.token = token;
        this.currency = null;
        this.bidId = null;
        this.sessionId = null;
        this.creativeId = null;
    }

    /**
     * A bid with only a price: network and placement are set, it is not enabled, and everything
     * else is null.
     */
    AuctionBid(String networkName, NetworkModel.Info networkInfo, MediationPlacement placement, double price) {
        this.networkName = networkName;
        this.networkInfo = networkInfo;
        this.placement = placement;
        this.price = price;
        this.payload = null;
        this.enabled = false;
        this.extras = null;
        this.adContentType = null;
        this.fallbackPlacement = null;
        this.token = null;
        this.currency = null;
        this.bidId = null;
        this.sessionId = null;
        this.creativeId = null;
    }

    /**
     * A bid with full identifiers (bid, session, creative, currency). The payload stays null here.
     */
    AuctionBid(String networkName, NetworkModel.Info networkInfo, MediationPlacement placement, String bidId, String sessionId, String creativeId, String currency, double price, boolean enabled, JSONObject extras, com.fyber.inneractive.sdk.k.a adContentType, MediationPlacement fallbackPlacement, String token) {
        this.networkName = networkName;
        this.networkInfo = networkInfo;
        this.placement = placement;
        this.bidId = bidId;
        this.sessionId = sessionId;
        this.creativeId = creativeId;
        this.currency = currency;
        this.price = price;
        this.payload = null;
        this.enabled = enabled;
        this.extras = extras;
        this.adContentType = adContentType;
        this.fallbackPlacement = fallbackPlacement;
        this.token = token;
    }

    /**
     * Returns the returned-ad-type header as an int, or 0 when the header is absent, empty or not
     * a decimal integer. For example, "3" gives 3 and "abc" gives 0, so callers cannot tell a
     * header that could not be parsed from a literal 0.
     */
    static int parseAdType(@NonNull Map<String, String> headers) {
        String returnedAdType = headers.get(com.fyber.inneractive.sdk.h.b.RETURNED_AD_TYPE.x);
        if (TextUtils.isEmpty(returnedAdType)) {
            return 0;
        }

        try {
            return Integer.parseInt(returnedAdType);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Either a success with no error, or a failure carrying a message. Its constructors are
     * private, so only code inside AuctionBid can create one.
     */
    static final class BidOutcome {
        boolean success;
        String error;

        private BidOutcome() {
            success = true;
        }

        private BidOutcome(String message) {
            error = message;
            success = false;
        }
    }
}
