package com.fyber.fairbid.auction;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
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
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public JSONObject params = new JSONObject();

    private AuctionRequestBuilder() {
        try {
            final String userId = UserInfo.getUserId();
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
            params.put("timestamp", now.getTime() / 1000L);
            String dateTimeTimeStamp = timestampFormat.format(now);
            String hashString = String.format(Locale.ENGLISH, "", nonce, dateTimeTimeStamp);
            String hashValue = DeviceUtils.hash(hashString, "SHA512");
            params.put("hash_value", hashValue);
        } catch (JSONException e) {
        }
        return this;
    }
}
