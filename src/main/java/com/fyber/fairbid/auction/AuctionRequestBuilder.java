/*
 * Builds the JSON body of an exchange auction request through chained calls, all of which write
 * into one params object. The object starts with user_id. The with* methods write fields directly,
 * while the add* methods and withAdRequest delegate to ExchangeRequestParams, which shares params
 * only after withContext has run. So withContext must come before those calls, and withPlacement
 * must come before withAdRequest because the latter reads adUnitId. toSandbox returns an
 * independent copy that is marked as a demand test.
 */
package com.fyber.fairbid.auction;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.placements.AdRequest;
import com.fyber.fairbid.user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class grants access to any parameter data necessary for the exchange request
 */
public final class AuctionRequestBuilder {

    /** Date-time format used to calculate the hash value */
    private static final SimpleDateFormat timestampFormat;

    static {
        // The UTC time zone makes the formatted signature time independent of the device's zone.
        // SimpleDateFormat is not thread-safe, which is why this shared instance is only used
        // under a lock.
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public JSONObject params = new JSONObject();

    private AuctionRequestBuilder() {
        try {
            final String userId = UserInfo.getUserId();
            // A JSONException is swallowed, so the builder is always created, at worst without
            // user_id.
            params.put("user_id", userId);
        } catch (JSONException e) {
        }
    }

    @NonNull
    public static AuctionRequestBuilder create() {
        return new AuctionRequestBuilder();
    }

    /**
     * Applies the custom parameters of a rewarded ad, if any,
     * and returns this.
     *
     * @param rewardedOptions the {@link RewardedOptions} to apply
     * @return this builder
     */
    public AuctionRequestBuilder withRewardedOptions(@Nullable RewardedOptions rewardedOptions) {
        try {
            if (rewardedOptions != null) {
                Map<String, String> customParameters = rewardedOptions.getCustomParameters();
                // Only a non-empty map is written; a null or empty one leaves custom_parameters
                // out.
                if (customParameters != null && !customParameters.isEmpty()) {
                    JSONObject customParametersJson = new JSONObject(customParameters);
                    params.put("custom_parameters", customParametersJson);
                }
            }
        } catch (JSONException e) {
        }
        return this;
    }

    public AuctionRequestBuilder withSignature(String nonce) {
        try {
            Date now = new Date();
            // Whole seconds since the epoch; for example, 12345678 ms gives 12345.
            params.put("timestamp", now.getTime() / 1000L);
            String dateTimeTimeStamp;
            // The lock serialises use of the one static formatter across threads.
            synchronized (timestampFormat) {
                dateTimeTimeStamp = timestampFormat.format(now);
            }
            String hashString = String.format(Locale.ENGLISH, "", nonce, dateTimeTimeStamp);
            String hashValue = DeviceUtils.hash(hashString, "SHA512");
            params.put("hash_value", hashValue);
        } catch (JSONException e) {
        }
        return this;
    }

    /** The request body: params, into which the exchange parameters below write their sections. */
    public JSONObject requestBody = params;
    /**
     * This starts with its own JSONObject, separate from requestBody, until withContext points it
     * at params.
     */
    private final ExchangeRequestParams exchangeParams = new ExchangeRequestParams();
    private ContextReference contextReference;
    private int adUnitId;

    public AuctionRequestBuilder withContext(ContextReference contextReference) {
        this.contextReference = contextReference;
        // From here on, every section the exchange parameters apply lands in requestBody; sections
        // applied before this call went into the separate object.
        exchangeParams.params = params;
        return this;
    }

    public AuctionRequestBuilder addDeviceParams() {
        exchangeParams.applyDeviceParams().applyLocationParams();
        return this;
    }

    public AuctionRequestBuilder addAppParams() {
        exchangeParams.applySdkParams().applyRequestParams();
        return this;
    }

    /** The user's data goes into the client params, which addPrivacyParams applies. */
    public AuctionRequestBuilder addUserParams() {
        return this;
    }

    public AuctionRequestBuilder addPrivacyParams() {
        // This needs withContext first, because applyClientParams reads shared preferences through
        // the context reference.
        exchangeParams.applyClientParams(contextReference);
        return this;
    }

    public AuctionRequestBuilder withPlacement(int adUnitId, String appId) {
        // Stored for withAdRequest, which sends it as unit_id next to the placement id.
        this.adUnitId = adUnitId;
        try {
            params.put("app_id", appId);
        } catch (JSONException e) {
        }
        return this;
    }

    public AuctionRequestBuilder withAdRequest(AdRequest adRequest, List<NetworkModel> networkModels,
                                               Map<String, Object> extraParams, List<PMNNetworkInfo> pmnNetworkInfos) {
        // The placement id is parsed with Integer.parseInt, so a non-numeric id throws
        // NumberFormatException out of this method.
        exchangeParams.applyUnitParams(Integer.parseInt(adRequest.placementRequest.placementId), adUnitId)
                .applyMediationAuctionData(adRequest.placementRequestResult, networkModels, extraParams, pmnNetworkInfos);
        return this;
    }

    /** A copy of the request marked as a demand test; this request stays as it is. */
    public AuctionRequestBuilder toSandbox() {
        // The new builder sets its own user_id, then its params are replaced by a deep copy made
        // by serialising and reparsing, so later changes to either request do not affect the
        // other.
        AuctionRequestBuilder sandbox = new AuctionRequestBuilder();
        try {
            sandbox.params = new JSONObject(requestBody.toString());
        } catch (JSONException e) {
        }
        // requestBody and exchangeParams.params were bound to the discarded object, so both are
        // pointed at the copy before it is marked.
        sandbox.requestBody = sandbox.params;
        sandbox.exchangeParams.params = sandbox.params;
        sandbox.exchangeParams.markDemandTest();
        return sandbox;
    }
}
