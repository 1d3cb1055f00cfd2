/*
 * Decides whether ads are allowed from a flag in the global config, and only looks at that flag
 * when a certain class is on the classpath. The class is probed once in the constructor. Each
 * config change updates enabled and, when enabled switches from false to true, broadcasts a
 * user-status request Intent limited to the app's own package. allowsAds combines enabled with
 * adsEnabled.
 */
package com.fyber.fairbid.mediation.handler;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.inneractive.sdk.config.GlobalConfig;
import com.fyber.inneractive.sdk.config.GlobalConfigManager;

import java.util.concurrent.ExecutorService;

public final class LtvProviderHandler implements GlobalConfigManager.Listener {
    /**
     * Starts false and is set only by updateEnabledState, which onGlobalConfigChanged calls only
     * when hasGowSdk is true.
     */
    public boolean enabled = false;
    public boolean hasGowSdk;
    boolean adsEnabled = true;

    public final ExecutorService executor;
    final ContextReference contextReference;

    public LtvProviderHandler(@NonNull ContextReference contextReference, @NonNull ExecutorService executor) {
        this.contextReference = contextReference;
        this.executor = executor;

        this.hasGowSdk = detectGowSdk();
    }

    /**
     * Class.forName succeeds only when the class is loadable; ClassNotFoundException leaves the
     * reference null, so the result is false. The field is set here as well as returned.
     */
    private boolean detectGowSdk() {
        boolean hasGowSdk;
        Class<?> gameOfWhales = null;
        try {
            gameOfWhales = Class.forName("com.gameofwhales.sdk.GameOfWhales");
        } catch (ClassNotFoundException e) {
        }

        hasGowSdk = gameOfWhales != null;
        this.hasGowSdk = hasGowSdk;

        Logger.debug(String.format("hasGowSdk -  %s", hasGowSdk));

        return hasGowSdk;
    }

    final void broadcastIntent(@NonNull Intent intent) {
        Logger.debug(String.format("%s -  broadcast userstatus.request", "LTVProviderHandler"));

        // Setting the package limits delivery to receivers in this app's own package.
        intent.setPackage(this.contextReference.getApp().getPackageName());
        try {
            this.contextReference.getApp().sendBroadcast(intent);
        } catch (final Throwable ex) {
            // broadcast failures are ignored
        }
    }


    public final void updateEnabledState(@NonNull GlobalConfig globalConfig) {
        // Only the exact string "1" enables; a missing key or any other value sets enabled to
        // false.
        this.enabled = "1".equals(globalConfig.properties.get("gow_enabled_fb2"));
    }

    public final void sendUserStatusRequest() {
        // The action and the gow_type extra identify the request to the receiving component.
        Intent intent = new Intent("com.gameofwhales.action.Message");
        intent.putExtra("gow_type", "com.gameofwhales.userstatus.request");
        broadcastIntent(intent);
    }


    /**
     * While adsEnabled is true this always returns true, whatever the enabled state.
     */
    public final boolean allowsAds() {
        // Returns false only when enabled is true and adsEnabled is false.
        return !this.enabled || this.adsEnabled;
    }


    @Override
    public final void onGlobalConfigChanged(@NonNull GlobalConfig globalConfig) {
        // The previous state is taken before the update so the request is sent only on a
        // false-to-true change. Repeated configs with the flag on send nothing more.
        boolean wasEnabled = enabled;

        // Without the probed class, enabled is not updated here and keeps its current value.
        if(hasGowSdk) {
            updateEnabledState(globalConfig);

            if (wasEnabled != enabled && enabled) {
                sendUserStatusRequest();
            }
        }
        Logger.debug(String.format("%s - onGlobalConfigChanged: GOW isEnabled = %s", "LTVProviderHandler", enabled));
    }
}
