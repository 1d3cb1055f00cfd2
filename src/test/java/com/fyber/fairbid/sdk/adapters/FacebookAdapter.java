package com.fyber.fairbid.sdk.adapters;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Test-only adapter for a network that has no adapter in the SDK, found by the AdapterPool by its class name.
 */
public class FacebookAdapter extends NetworkAdapter {
    public String startedWithAppId;
    public Set<String> rewardedInstances;
    public volatile int gdprConsent = -1;

    @Override
    protected void onInit() throws ConfigurationError {
        if (isConfigEmpty("app_id")) {
            throw new ConfigurationError("No app id");
        }
    }

    @Override
    protected void onStart() {
        startedWithAppId = getConfiguration().getValue("app_id");
        rewardedInstances = getConfiguration().networkSets.rewardedNetworks;
    }

    @Override public boolean areCredentialsAvailable() { return true; }
    @Override public List<String> getActivities() { return Collections.emptyList(); }
    @Override public EnumSet<Constants.AdType> getAllAdTypeCapabilities() { return EnumSet.of(Constants.AdType.REWARDED); }
    @Override public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() { return getAllAdTypeCapabilities(); }
    @Override public List<String> getCredentialsInfo() { return Collections.emptyList(); }
    @Override public int getIconResource() { return 0; }
    @Override public String getMarketingVersion() { return "1"; }
    @Override public Network getNetwork() { return Network.FACEBOOK; }
    @Override public List<String> getPermissions() { return Collections.emptyList(); }
    @Override public boolean isOnBoard() { return true; }
    @Override public boolean onBackPressed() { return false; }
    @Override public void setGdprConsent(int consent) { gdprConsent = consent; }
}
