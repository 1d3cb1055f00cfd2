/*
 * Receives a broadcast carrying an adsEnabled flag and copies it into the mediation manager's LTV
 * provider handler, sending a state-change event when the value changes. It does nothing without a
 * manager, a handler, an app context or an intent, when the intent's package differs from the
 * app's own, or while the handler is disabled.
 */
package com.fyber.fairbid.mediation.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.inneractive.sdk.events.Event;
import com.fyber.inneractive.sdk.events.EventType;

public class LTVProviderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MediationManager.getInstance() == null || MediationManager.getInstance().ltvProviderHandler == null) {
            return;
        }

        LtvProviderHandler ltvProviderHandler = MediationManager.getInstance().ltvProviderHandler;

        if (ltvProviderHandler.contextReference.getApp() == null || intent == null) {
            return;
        }

        String intentPackage = intent.getPackage();
        String appPackageName = ltvProviderHandler.contextReference.getApp().getPackageName();

        // Both package names must be present and equal, so an intent without a package is dropped.
        boolean isAppVerified = intentPackage != null && appPackageName != null && intentPackage.equals(appPackageName);
        if(!isAppVerified){
            return;
        }

        // A missing extra counts as true.
        boolean isAdsEnabled = intent.getBooleanExtra("adsEnabled", true);
        Logger.debug(String.format("%s -  onReceive: isAdsEnabled %s", "LTVProviderHandler", isAdsEnabled));

        if (!ltvProviderHandler.enabled) {
            return;
        }

        // Only a change is reported. With true stored, an intent carrying false sends one event
        // with "false" and stores false, and a second false sends nothing.
        if (ltvProviderHandler.adsEnabled != isAdsEnabled) {
            Logger.debug(
                    String.format(
                            "%s - %s: GOW is changed to %s", "LTVProviderHandler", "setAdServiceAvailable", isAdsEnabled
                    )
            );
            Logger.debug(String.format("%s - Firing event 601 - GOW - isAdServiceAvailable : %s", "LTVProviderHandler", isAdsEnabled));

            new Event.Builder(EventType.GOW_CHANGE_STATE_EVENT, null, null)
                    .withParams(new Event.Params().put("gow_ads_enabled", String.valueOf(isAdsEnabled)))
                    .send();

            ltvProviderHandler.adsEnabled = isAdsEnabled;
        }
    }
}
