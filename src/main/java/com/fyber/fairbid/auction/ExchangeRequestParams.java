/*
 * Fills the sections of the exchange request JSON from several sources. These are query parameters
 * of a base URI built once by the Inneractive URL builder, user info, stored privacy preferences,
 * system properties and mediation results. Each apply method builds one section and puts it into
 * params under its key, replacing any earlier value, and returns this for chaining. The put comes
 * after all of the section's steps, so a caught JSONException or NumberFormatException is logged
 * and leaves that section out without affecting the others.
 */
package com.fyber.fairbid.auction;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.placements.PlacementRequestResult;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class grants access to any parameter data necessary for the exchange request
 */
public final class ExchangeRequestParams {

    /**
     * Every apply method reads from this URI. An absent query parameter yields null, and putting
     * null into a JSONObject leaves no key, so absent values simply do not appear.
     */
    private Uri baseUri;

    /**
     * Replaced by AuctionRequestBuilder so that sections land in the shared request body.
     */
    JSONObject params = new JSONObject();

    ExchangeRequestParams() {
        com.fyber.inneractive.sdk.l.a urlBuilder = new com.fyber.inneractive.sdk.l.a("");
        com.fyber.inneractive.sdk.c.b.a sdkCapabilities = com.fyber.inneractive.sdk.c.b.a.a;
        // Builder flags are set from the SDK's supported returned ad types. VAST support sets two
        // flags, the second only on KitKat or newer, and MRAID or HTML support sets a third. All
        // of them are set before a() builds the URI string.
        if (sdkCapabilities.a.c(com.fyber.inneractive.sdk.k.a.RETURNED_ADTYPE_VAST)) {
            urlBuilder.a_5 = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                urlBuilder.b = true;
            }
        }
        if (sdkCapabilities.a.c(com.fyber.inneractive.sdk.k.a.RETURNED_ADTYPE_MRAID) || sdkCapabilities.a.c(com.fyber.inneractive.sdk.k.a.RETURNED_ADTYPE_HTML)) {
            urlBuilder.c_3 = true;
        }
        baseUri = Uri.parse(urlBuilder.a());
    }

    /**
     * Applies any SDK metadata params and returns this
     *
     * @return this builder
     */
    ExchangeRequestParams applySdkParams() {
        JSONObject sdkParams = new JSONObject();
        try {
            // API
            String api = baseUri.getQueryParameter("api");
            // Comma-separated values are parsed as integers; for example, "3,5" becomes [3,5]. A
            // non-numeric entry throws NumberFormatException, and then sdk_params is not written
            // at all.
            if (api != null) {
                String[] apiFramework = api.split(",");
                JSONArray frameworks = new JSONArray();
                for (String s : apiFramework) {
                    frameworks.put(Integer.valueOf(s));
                }
                sdkParams.put("api", frameworks);
            }
            // PROTOCOLS
            String protocols = baseUri.getQueryParameter("protocols");
            if (protocols != null) {
                JSONArray protocolsJson = new JSONArray();
                for (String s : protocols.split(",")) {
                    protocolsJson.put(Integer.valueOf(s));
                }
                sdkParams.put("protocols", protocolsJson);
            }
            // MIMES
            String mimes = baseUri.getQueryParameter("mimes");
            // MIME types are kept as strings, with no parsing.
            if (mimes != null) {
                String[] videoMimes = mimes.split(",");
                JSONArray videoMimesJson = new JSONArray();
                for (String videoMime : videoMimes) {
                    videoMimesJson.put(videoMime);
                }
                sdkParams.put("mimes", videoMimesJson);
            }
            params.put("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting sdk params to json", e);
        }

        return this;
    }

    /**
     * Applies unit metadata params and returns this
     *
     * @return this builder
     */
    public ExchangeRequestParams applyUnitParams(int placementId, int unitId) {
        JSONObject unitParams = new JSONObject();
        try {
            unitParams.put("keywords", baseUri.getQueryParameter(""));
            unitParams.put("app_version", baseUri.getQueryParameter(""));
            // Placement and unit ids are stored as ints, not strings.
            unitParams.put("placement_id", placementId);
            unitParams.put("unit_id", unitId);
            params.put("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting unit params to json", e);
        }

        return this;
    }

    /**
     * Applies client metadata params and returns this
     *
     * @return this builder
     */
    ExchangeRequestParams applyClientParams(ContextReference contextReference) {
        JSONObject clientParams = new JSONObject();
        try {
            final Integer age = UserInfo.getAgeFromBirthdate();
            // The age is sent only when it is known and not negative.
            if (age != null && age >= 0) {
                clientParams.put("age", age);
            }
            final Gender gender = UserInfo.getGender();
            // Only MALE and FEMALE are sent; any other value, including null, leaves gender out.
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }
            final String portal = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            // distributor_id is present only when this system property is set and not empty.
            if (!TextUtils.isEmpty(portal)) {
                clientParams.put("distributor_id", portal);
            }
            //BUNDLE_ID
            clientParams.put("bundle_id", baseUri.getQueryParameter(""));
            //ANDROID_ADVERTISING_ID
            clientParams.put("android_advertising_id", baseUri.getQueryParameter("aaid"));

            final JSONObject privacy = new JSONObject();
            // Reads the "fairbid.privacy" preferences through the application context, so
            // contextReference must not be null.
            SharedPreferences privacyPrefs = contextReference.getApp().getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);
            // Consent is true only when the stored int is 1. A missing key, which reads as -1, or
            // a stored 0 gives false.
            privacy.put("gdpr_privacy_consent", privacyPrefs.getInt("gdpr_consent", -1) == 1);
            final String gdprConsentString = privacyPrefs.getString("gdpr_consent_string", null);
            // The consent strings are added only when they are stored.
            if (gdprConsentString != null) {
                privacy.put("gdpr_consent_string", gdprConsentString);
            }
            final String usPrivacyString = privacyPrefs.getString("iab_us_privacy_string", null);
            if (usPrivacyString != null) {
                privacy.put("us_privacy", usPrivacyString);
            }
            //DO_NOT_TRACK
            privacy.put("do_not_track", "true".equals(baseUri.getQueryParameter("")));
            clientParams.put("privacy", privacy);

            // User ID
            final String publisherSuppliedUserId = UserInfo.getRawUserId();
            // The raw publisher user id is sent only when non-empty.
            if (!TextUtils.isEmpty(publisherSuppliedUserId)) {
                clientParams.put("publisher_supplied_user_id", publisherSuppliedUserId);
            }

            params.put("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        return this;
    }

    /**
     * Applies any mediation non-exchange bid data and returns this
     *
     * @return this builder
     */
    public ExchangeRequestParams applyMediationAuctionData(PlacementRequestResult placements, List<NetworkModel> pmnProviders, Map<String, Object> exchangeParams, List<PMNNetworkInfo> pmnData) {
        JSONObject mediationAuctionData = new JSONObject();
        try {
            // Waterfall results go into mediation_bids and programmatic networks into a second
            // array, while the extra parameters map is converted to a JSON object.
            mediationAuctionData.put("mediation_bids", buildMediationBids(placements));
            mediationAuctionData.put("", buildPmnBids(pmnProviders, pmnData));
            JSONObject exchangeData = new JSONObject(exchangeParams);
            mediationAuctionData.put("exchange_data", exchangeData);
            params.put("mediation_auction_data", mediationAuctionData);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation auction data to json", e);
        }
        return this;
    }

    @NonNull
    private static JSONArray buildMediationBids(@NonNull PlacementRequestResult placements) {
        JSONArray bids = new JSONArray();
        try {
            // The rank counts every network result, including skipped ones, so ranks can have
            // gaps. For example, results "fill", an unlisted failure type and "no_fill" produce
            // entries ranked 1 and 3.
            NetworkResult winner = placements.winner;
            int rank = 0;
            for (NetworkResult result : placements.networkResults) {
                rank += 1;
                String outcome = null;
                FetchResult fetchResult = result.getFetchResult();
                if (fetchResult.isSuccess()) {
                    outcome = "fill";
                } else {
                    FetchFailure fetchFailure = fetchResult.getFetchFailure();
                    // Failure types other than NO_FILL, TIMEOUT and CAPPED leave outcome null, and
                    // the result gets no entry.
                    switch (fetchFailure.errorType) {
                        case NO_FILL:
                            outcome = "no_fill";
                            break;
                        case TIMEOUT:
                            outcome = "timeout";
                            break;
                        case CAPPED:
                            outcome = "capped";
                            break;
                    }
                }
                if (!TextUtils.isEmpty(outcome)) {
                    JSONObject mediationBid = new JSONObject();
                    mediationBid.put("request_outcome", outcome);
                    // Only the winning result gets a winner key; the others have no key rather
                    // than false.
                    if (result.equals(winner)) {
                        mediationBid.put("winner", true);
                    }
                    NetworkModel network = result.getNetwork();
                    mediationBid.put("placement_id", network.placementId);
                    JSONObject typedParams = new JSONObject(network.instanceData);
                    mediationBid.put("instance_data", typedParams);
                    mediationBid.put("rank", rank);
                    bids.put(mediationBid);
                }
            }
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation bids to json", e);
        }
        return bids;
    }

    @Nullable
    private static PMNNetworkInfo findMatchingPmnInfo(NetworkModel networkModel, @NonNull List<PMNNetworkInfo> pmnData) {
        for (PMNNetworkInfo pmnNetworkInfo : pmnData) {
            // A match needs both the network name and the placement id to equal the model's name
            // and instanceId. The first match in list order wins, and null means no match.
            if (pmnNetworkInfo.networkName.equals(networkModel.name)) {
                if (pmnNetworkInfo.placementId.equals(networkModel.instanceId)) {
                    return pmnNetworkInfo;
                }
            }
        }
        return null;
    }

    @NonNull
    private static JSONArray buildPmnBids(@NonNull List<NetworkModel> pmnProviders, List<PMNNetworkInfo> pmnData) {
        JSONArray bids = new JSONArray();
        try {
            for (NetworkModel network : pmnProviders) {
                PMNNetworkInfo matchingPmnInfo = findMatchingPmnInfo(network, pmnData);
                // A network is sent only with a match whose name, identifier and placement are all
                // non-empty. The debug line prints the match, which may be null.
                if (matchingPmnInfo != null && !TextUtils.isEmpty(matchingPmnInfo.networkName) && !TextUtils.isEmpty(matchingPmnInfo.identifier) && !TextUtils.isEmpty(matchingPmnInfo.placementId)) {
                    JSONObject pmnBid = new JSONObject();
                    pmnBid.put("", matchingPmnInfo.networkName);
                    pmnBid.put("", matchingPmnInfo.identifier);
                    pmnBid.put("pmn_placement", matchingPmnInfo.placementId);
                    // The session is added only when non-empty.
                    if (!TextUtils.isEmpty(matchingPmnInfo.session)) {
                        pmnBid.put("pmn_session", matchingPmnInfo.session);
                    }
                    JSONObject typedParams = new JSONObject(network.instanceData);
                    pmnBid.put("instance_data", typedParams);
                    bids.put(pmnBid);
                } else {
                    Logger.debug("Skipping network, as it has missing compulsory fields - " + matchingPmnInfo);
                }
            }
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting programmatic bids to json", e);
        }
        return bids;
    }

    /**
     * Applies device metadata params and returns this
     *
     * @return this builder
     */
    ExchangeRequestParams applyDeviceParams() {
        JSONObject deviceParams = new JSONObject();
        // Height and width go through Integer.valueOf, so an absent or non-numeric value throws
        // NumberFormatException and device_params is left out entirely.
        try {
            //HEIGHT
            deviceParams.put("height", Integer.valueOf(baseUri.getQueryParameter("")));
            //WIDTH
            deviceParams.put("width", Integer.valueOf(baseUri.getQueryParameter("")));
            //LANGUAGE
            deviceParams.put("language", baseUri.getQueryParameter("lng"));
            //DEVICE_MODEL
            deviceParams.put("device_model", baseUri.getQueryParameter(""));

            String inputLanguages = baseUri.getQueryParameter("in_lng");
            // Input languages become an array only when the parameter is present, split on commas.
            if (inputLanguages != null) {
                String[] inLanguages = inputLanguages.split(",");
                JSONArray inLanguagesJson = new JSONArray();
                for (String inLanguage : inLanguages) {
                    inLanguagesJson.put(inLanguage);
                }
                deviceParams.put("input_languages", inLanguagesJson);
            }

            params.put("device_params", deviceParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting device params to json", e);
        }
        return this;
    }

    /**
     * Applies location metadata params and returns this
     *
     * @return this builder
     */
    ExchangeRequestParams applyLocationParams() {
        JSONObject locationParams = new JSONObject();
        try {
            // MCC & MNC
            locationParams.put("mobile_country_code", baseUri.getQueryParameter(""));
            locationParams.put("mobile_network_code", baseUri.getQueryParameter(""));
            //NETWORK
            locationParams.put("network", baseUri.getQueryParameter(""));
            //LAT & LNG
            locationParams.put("latitude_longitude", baseUri.getQueryParameter(""));
            //ZIP
            locationParams.put("zip", baseUri.getQueryParameter("zip"));
            //VACC
            locationParams.put("vertical_accuracy", baseUri.getQueryParameter("vacc"));
            //HACC
            locationParams.put("horizontal_accuracy", baseUri.getQueryParameter("hacc"));
            //TACC
            locationParams.put("time_accuracy", baseUri.getQueryParameter("tacc"));
            //CARRIER
            locationParams.put("carrier", baseUri.getQueryParameter(""));

            // Location values are sent as raw strings, with no parsing, so this section cannot
            // fail on number format.
            params.put("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting location params to json", e);
        }

        return this;
    }

    /**
     * Applies request metadata params and returns this
     *
     * @return this builder
     */
    ExchangeRequestParams applyRequestParams() {
        JSONObject requestParams = new JSONObject();
        try {
            // demand_test_ad is set only when this system property equals "PMN_ENABLED" exactly.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"), "PMN_ENABLED")) {
                requestParams.put("demand_test_ad", true);
            }
            //VERSION
            requestParams.put("version", "2.2.0-fairbid-2.6.0");
            //SECURE
            boolean cleartext = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
            // secure is 0 below Android M, where no NetworkSecurityPolicy check is made, or when
            // cleartext traffic is permitted, and 1 otherwise.
            requestParams.put("secure", cleartext ? 0 : 1);
            //SUPPORTED_TYPES_BITWISE
            requestParams.put("supported_types_bitwise", Integer.valueOf(baseUri.getQueryParameter("")));

            // This put runs only if the supported-types value parsed as an integer. A missing or
            // non-numeric value leaves the whole request_params section out, including version and
            // secure.
            params.put("request_params", requestParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        return this;
    }

    /**
     * Sets demand_test_ad to true in request_params and writes the section back. toSandbox calls
     * it on its copied request.
     */
    public ExchangeRequestParams markDemandTest() {
        try {
            JSONObject requestParams = (JSONObject) params.get("request_params");
            if (requestParams == null) {
                requestParams = new JSONObject();
            }

            requestParams.put("demand_test_ad", true);
            params.put("request_params", requestParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting request params to json", e);
        }

        return this;
    }
}
