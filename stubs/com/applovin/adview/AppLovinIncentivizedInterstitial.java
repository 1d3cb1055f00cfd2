/*
 * Stand-in for com.applovin.adview.AppLovinIncentivizedInterstitial: a rewarded ad for one zone. preload loads
 * it through the SDK's ad service; show plays it once: display, playback start, a click, playback end, the
 * verified reward and the closing, each posted to the main thread in that order.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;
import java.util.Map;

public final class AppLovinIncentivizedInterstitial {
    /** How long an ad plays: everything after the playback start comes after this. */
    public static final long PLAY_MILLIS = 1000;
    private final String zoneId;
    private final AppLovinSdk sdk;
    private volatile AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                loadedAd = ad;
                if (listener != null) {
                    listener.adReceived(ad);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (listener != null) {
                    listener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = loadedAd;
        if (ad == null) {
            return;
        }
        // An ad plays once; another show needs another preload.
        loadedAd = null;
        // In this stub the reward is always verified, with a response that holds only zone_id; the
        // real SDK's response comes from its server.
        Map<String, String> response = Collections.singletonMap("zone_id", ad.getZoneId());
        Handler main = new Handler(Looper.getMainLooper());
        if (displayListener != null) {
            main.post(() -> displayListener.adDisplayed(ad));
        }
        if (playbackListener != null) {
            main.post(() -> playbackListener.videoPlaybackBegan(ad));
        }
        if (clickListener != null) {
            main.postDelayed(() -> clickListener.adClicked(ad), PLAY_MILLIS);
        }
        if (playbackListener != null) {
            main.postDelayed(() -> playbackListener.videoPlaybackEnded(ad, 100d, true), PLAY_MILLIS);
        }
        if (rewardListener != null) {
            main.postDelayed(() -> rewardListener.userRewardVerified(ad, response), PLAY_MILLIS);
        }
        if (displayListener != null) {
            main.postDelayed(() -> displayListener.adHidden(ad), PLAY_MILLIS);
        }
    }
}
