/*
 * Holds the parsed exchange reply as an immutable record. Four package-private constructors, one
 * for each reply kind (unknown, TMN, marketplace and PMN), delegate to one private constructor
 * that assigns every field. Fields a kind does not use are left null, false or 0.0, so which
 * fields are set shows which kind the reply is. ValidationResult carries the outcome of checking a
 * reply.
 */
package com.fyber.fairbid.auction;

import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import org.json.JSONObject;

/** The exchange's reply, parsed: who won (marketplace, PMN network or the local waterfall, TMN) and its ad. */
final class AuctionResponse {
    final String impressionId;
    final NetworkModel.MediationType networkType;
    final TrackingUrls trackingUrls;
    final double pricingValue;
    final String advertiserDomain;
    final String creativeId;
    final String campaignId;
    final String demandSource;
    final boolean hasAd;
    final JSONObject auction;
    final ReturnedAdType returnedAdType;
    final TrackingUrls fallbackTrackingUrls;
    final String markup;
    final JSONObject pmn;

    /** A reply of an unknown type. */
    AuctionResponse() {
        // Every field is null, hasAd is false and the price is 0.0.
        this(null, null, null, null, null, null, null, null, 0.0, false, null, null, null, null);
    }

    /** A TMN reply: the local waterfall's fill wins. */
    AuctionResponse(String impressionId, NetworkModel.MediationType networkType, TrackingUrls trackingUrls, double pricingValue) {
        // A TMN reply never has an ad of its own: hasAd is false, and the markup, auction and
        // fallback tracking URLs are null.
        this(impressionId, networkType, trackingUrls, null, null, null, null, null, pricingValue, false, null, null, null, null);
    }

    /** A marketplace fill. */
    AuctionResponse(String impressionId, NetworkModel.MediationType networkType, TrackingUrls trackingUrls, String advertiserDomain,
                    String creativeId, String campaignId, String adNetwork, double pricingValue, boolean hasAd, JSONObject auction,
                    ReturnedAdType returnedAdType, TrackingUrls fallbackTrackingUrls, String markup) {
        // The adNetwork argument is stored as demandSource. The pmn field stays null for
        // marketplace fills.
        this(impressionId, networkType, trackingUrls, advertiserDomain, creativeId, campaignId, adNetwork, null, pricingValue,
                hasAd, auction, returnedAdType, fallbackTrackingUrls, markup);
    }

    /** A PMN fill: a programmatic network of the waterfall wins. */
    AuctionResponse(String impressionId, NetworkModel.MediationType networkType, TrackingUrls trackingUrls, JSONObject pmn,
                    double pricingValue, boolean hasAd, JSONObject auction, ReturnedAdType returnedAdType,
                    TrackingUrls fallbackTrackingUrls, String markup) {
        // Advertiser domain, creative, campaign and demandSource stay null; only the pmn object
        // describes the winning network.
        this(impressionId, networkType, trackingUrls, null, null, null, null, pmn, pricingValue, hasAd, auction, returnedAdType,
                fallbackTrackingUrls, markup);
    }

    private AuctionResponse(String impressionId, NetworkModel.MediationType networkType, TrackingUrls trackingUrls,
                            String advertiserDomain, String creativeId, String campaignId, String demandSource, JSONObject pmn,
                            double pricingValue, boolean hasAd, JSONObject auction, ReturnedAdType returnedAdType,
                            TrackingUrls fallbackTrackingUrls, String markup) {
        this.impressionId = impressionId;
        this.networkType = networkType;
        this.trackingUrls = trackingUrls;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.demandSource = demandSource;
        this.pmn = pmn;
        this.pricingValue = pricingValue;
        this.hasAd = hasAd;
        this.auction = auction;
        this.returnedAdType = returnedAdType;
        this.fallbackTrackingUrls = fallbackTrackingUrls;
        this.markup = markup;
    }

    /**
     * isValid is false exactly when the message constructor was used; a valid result has a null
     * message.
     */
    static final class ValidationResult {
        final boolean isValid;
        final String errorMessage;

        ValidationResult() {
            isValid = true;
            errorMessage = null;
        }

        ValidationResult(String errorMessage) {
            isValid = false;
            this.errorMessage = errorMessage;
        }
    }
}
