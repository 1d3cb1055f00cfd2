/*
 * Stand-in for com.mintegral.msdk.out.ChannelManager: records the channel token as it is given.
 */
package com.mintegral.msdk.out;

import com.mintegral.msdk.SdkState;

public final class ChannelManager {
    private ChannelManager() {
    }

    public static void setChannel(String channel) {
        SdkState.setChannel(channel);
    }
}
