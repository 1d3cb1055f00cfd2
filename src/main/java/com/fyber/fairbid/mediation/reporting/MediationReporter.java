/*
 * Builds parameter maps for mediation analytics events and sends them through the event builder.
 * PmnAd objects are made from auction headers or from an ad type. Params are layered from session
 * fields (session id and time), request fields and placement fields, and sendEvent turns the final
 * map into event params. Nearly all members are static; the instance from getInstance is needed
 * only for timingParams.
 */
package com.fyber.fairbid.mediation.reporting;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.events.MediationEvent;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.pmn.PmnAd;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.auction.AuctionHttpResponse;
import com.fyber.fairbid.auction.AuctionRequestResponseHandler;
import com.fyber.fairbid.http.HttpUtils;
import com.fyber.fairbid.sdk.placements.AdPlacement;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.events.Event;
import com.fyber.inneractive.sdk.events.EventField;
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.h.h;
import com.fyber.inneractive.sdk.h.i;
import com.fyber.inneractive.sdk.k.e;
import com.fyber.inneractive.sdk.response.AdResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mediation Reporter utils for easy event tracking
 */
public final class MediationReporter {

    static final class Dependencies {}

    private static MediationReporter instance;

    private final Dependencies dependencies;
    private final Utils.Helper helper;

    private MediationReporter(Dependencies dependencies, Utils.Helper helper) {
        this.dependencies = dependencies;
        this.helper = helper;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance, which is then kept in
     * the static field.
     */
    public static synchronized MediationReporter getInstance() {
        if (instance == null) {
            instance = new MediationReporter(new Dependencies(), new Utils.Helper());
        }
        return instance;
    }

    @Nullable
    public static PmnAd fromResponse(@Nullable AuctionHttpResponse auctionResponse) {
        // Null unless both the response and its headers exist.
        if (auctionResponse != null && auctionResponse.headers != null) {
            // The markup is always empty for ads built from an auction response.
            return fromMap(MediationEvent.fromHeaders(auctionResponse.headers), "");
        }
        return null;
    }

    @NonNull
    public static PmnAd fromResponse(@NonNull Map<String, String> headers, String body) {
        return fromMap(MediationEvent.fromHeaders(headers), body);
    }

    /**
     * The ad of the exchange reply's headers as the HTTP listener received them; null without a listener.
     */
    @Nullable
    public static PmnAd fromHttpListener(@Nullable AuctionRequestResponseHandler listener) {
        // The headers pass through HttpUtils.flattenHeaders into the string map that fromMap
        // reads, and the markup is empty.
        return listener == null ? null : fromMap(MediationEvent.fromHeaders(HttpUtils.flattenHeaders(listener.responseHeaders)), "");
    }

    @NonNull
    public static PmnAd fromAdType(@NonNull final Constants.AdType adType) {
        // The network name is UNKNOWN; ad types other than the three below leave the ad as this
        // constructor built it.
        PmnAd pmnAd = new PmnAd("UNKNOWN");

        switch (adType) {
            case BANNER:
                pmnAd.q = UnitDisplayType.BANNER;
                break;
            case INTERSTITIAL:
                pmnAd.q = UnitDisplayType.INTERSTITIAL;
                break;
            case REWARDED:
                pmnAd.q = UnitDisplayType.REWARDED;
                break;
        }
        return pmnAd;
    }

    @NonNull
    public static PmnAd fromMap(@NonNull Map<String, String> eventMap, final String markup) {
        // get returned ad type
        String returnedAdTypeValue = eventMap.get(EventField.RETURNED_AD_TYPE.key);
        // A missing or empty value gives 0; any other value must parse as an int, or parseInt
        // throws NumberFormatException.
        int returnedAdType = TextUtils.isEmpty(returnedAdTypeValue) ? 0 : Integer.parseInt(returnedAdTypeValue);

        // get the Ad Network
        String adNetwork = Utils.getValueOrDefault(eventMap, EventField.AD_NETWORK.key, "UNKNOWN");

        // get session id
        String sessionId = Utils.getValueOrDefault(eventMap, EventField.SESSION_ID.key, "99999999");
        // Absent keys fall back to fixed defaults, and the display type is then resolved by
        // UnitDisplayType.fromValue, default string included.
        String contentId = Utils.getValueOrDefault(eventMap, EventField.CONTENT_ID.key, "default");
        String displayTypeValue = Utils.getValueOrDefault(eventMap, EventField.AD_UNIT_DISPLAY_TYPE.key, "default");
        UnitDisplayType unitDisplayType = UnitDisplayType.fromValue(displayTypeValue);
        return new PmnAd(sessionId, adNetwork, contentId, markup, unitDisplayType, returnedAdType);
    }

    // we append "_bidder" to bidder names
    public static String getDemandSourceName(@NonNull NetworkResult networkResult) {
        // An adapter named "Foo" on a bidder network gives "Foo_bidder", and on any other network
        // it gives just "Foo".
        String demandSource = networkResult.getNetworkAdapter().getCanonicalName();

        return networkResult.getNetwork().isBidder()
                ? String.format("%s_bidder", demandSource)
                : demandSource;
    }

    /*
     * Request Params
     */
    @NonNull
    public static Map<String, Object> requestParams(@NonNull MediationRequest request) {
        Map<String, Object> params = new HashMap<>();
        // No key in the request params is named refresh_interval, so this entry survives the
        // putAll.
        params.put("refresh_interval", request.refreshInterval);
        params.putAll(mediationRequestParams(request));
        return params;
    }

    /*
     * Placement Params
     */
    @NonNull
    public static Map<String, Object> placementParams(@NonNull AdPlacement adPlacement) {
        String placementId = Integer.toString(adPlacement.info.placementId);
        NetworkResult result = adPlacement.networkResult;
        // The placement must carry a network result. The request params merged after these keys
        // use other names, so nothing here is overwritten.
        String instanceId = result.getNetwork().instanceId;
        String demandSource = getDemandSourceName(result);
        String demandSourceVersion = result.getNetworkAdapter().getMarketingVersion();

        Map<String, Object> params = new HashMap<>();
        params.put("instance_id", instanceId);
        params.put("demand_source", demandSource);
        params.put("demand_source_version", demandSourceVersion);
        params.putAll(mediationRequestParams(adPlacement.request));
        return params;
    }

    /*
     * FairBidAuctionTimeout, FairBidAuctionResponseParsingFailed
     */
    public static void trackAuctionTimeout(AuctionRequestResponseHandler listener, @NonNull MediationRequest request) {
        PmnAd pmnAd = fromHttpListener(listener);
        Map<String, Object> params = new HashMap<>();
        // Timeout events carry only request and session params; the ad is null without an HTTP
        // listener.
        params.putAll(mediationRequestParams(request));
        sendEvent(EventType.FAIRBID_AUCTION_TIMEOUT, params, pmnAd);
    }

    public static void trackAuctionParseFailure(AuctionRequestResponseHandler listener, String message, @NonNull MediationRequest request) {
        PmnAd pmnAd = fromHttpListener(listener);
        Map<String, Object> params = new HashMap<>();
        // The message key differs from the request and session keys, so all of them end up in one
        // map.
        params.put("message", message);
        params.putAll(mediationRequestParams(request));
        sendEvent(EventType.FAIRBID_AUCTION_RESPONSE_PARSING_FAILED, params, pmnAd);
    }

    /*
     * FairBidShowAttempt
     */
    public static void trackShowAttempt(@NonNull Constants.AdType adType, final int placementId, @Nullable AdPlacement adPlacement) {
        // The lower-cased enum name of the placement type, so a constant named REWARDED would
        // become "rewarded".
        String placementType = adType.getPlacementType().name().toLowerCase(Locale.ENGLISH);
        Map<String, Object> params = sessionParams();

        params.put("placement_type", placementType);
        params.put("placement_id", Integer.toString(placementId));
        // only send request params if the placement was retrieved
        if (adPlacement != null) {
            // With a placement, the map is replaced by the request params, which bring their own
            // placement type, placement id and newly taken session fields; the values put above
            // are then not sent.
            params = mediationRequestParams(adPlacement.request);
        }

        // Show attempts are sent without an ad.
        sendEvent(EventType.FAIRBID_SHOW_ATTEMPT, params, null);
    }

    /*
     * Base event sender
     */
    public static void sendEvent(EventType eventId,
                                     Map<String, Object> eventParams, final AdResponse ad) {
        // Converts the map with getArgs and sends at once; the ad may be null, as it is for show
        // attempts.
        new Event.Builder(eventId, null, ad).withParams(getArgs(eventParams)).send();
    }

    /**
     * The same conversion and immediate send as the overload above, for the other event and ad
     * types.
     */
    public static void sendEvent(h eventId, Map<String, Object> eventParams, final e ad) {
        new i.a(eventId, null, ad).withParams(getArgs(eventParams)).send();
    }

    /*
     * FairBidFillDiscarded
     */
    public static void trackFillDiscarded(String discardedNetworkName, PmnAd pmnAd) {
        Map<String, Object> params = new HashMap<>();
        params.put("discarded_network_name", discardedNetworkName);
        // Session fields are added after the discarded network name; the keys differ, so both are
        // kept.
        params.putAll(sessionParams());
        sendEvent(EventType.FAIRBID_AUCTION_FILL_DISCARDED, params, pmnAd);
    }

    @NonNull
    public static Map<String, Object> sessionParams() {
        Map<String, Object> sessionParams = new HashMap<>();
        sessionParams.put("sdk_session_id", Constants.getSdkSessionId());
        // Milliseconds times 0.001 gives seconds as a double, so 1234 ms becomes 1.234.
        sessionParams.put("unix_timestamp", System.currentTimeMillis() * 0.001);
        return sessionParams;
    }

    @NonNull
    public static Map<String, Object> mediationRequestParams(@NonNull MediationRequest request) {
        String mediationSessionId = request.mediationSessionId;
        String placementType = request.adType.getPlacementType().name().toLowerCase(Locale.ENGLISH);
        String placementId = Integer.toString(request.placementId);
        String adRequestId = request.adRequestId;

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("mediation_session_id", mediationSessionId);
        requestParams.put("placement_type", placementType);
        requestParams.put("placement_id", placementId);
        requestParams.put("ad_request_id", adRequestId);
        // Session fields go in last. Their keys differ from the four above, so every value is
        // kept, and each map built here carries a timestamp taken at this call.
        requestParams.putAll(sessionParams());

        return requestParams;
    }

    @NonNull
    public final Map<String, Object> timingParams(@NonNull AdPlacement adPlacement, long notifyLatency, long notifyAge) {
        Map<String, Object> timingParams = new HashMap<>();
        // age is always sent, but latency only for non-banner placements, so banner timing params
        // carry age alone.
        timingParams.put("age", notifyAge);
        timingParams.putAll(placementParams(adPlacement));

        if (adPlacement.info.adType != Constants.AdType.BANNER) {
            timingParams.put("latency", notifyLatency);
        }

        return timingParams;
    }

    private static Event.Params getArgs(@NonNull Map<String, Object> paramsMap) {
        // Copies every entry one by one into new Event.Params; an empty map gives empty params.
        Event.Params args = new Event.Params();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            args.put(entry.getKey(), entry.getValue());
        }
        return args;
    }
}
