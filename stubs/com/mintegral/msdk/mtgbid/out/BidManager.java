/*
 * Stand-in for com.mintegral.msdk.mtgbid.out.BidManager: gives the buyer id sent with bid requests, derived from
 * the app id and a per-process id; null before the SDK is initialised.
 */
package com.mintegral.msdk.mtgbid.out;

import android.content.Context;

import com.mintegral.msdk.SdkState;

public final class BidManager {
    private BidManager() {
    }

    public static String getBuyerUid(Context context) {
        return SdkState.buyerUid();
    }
}
