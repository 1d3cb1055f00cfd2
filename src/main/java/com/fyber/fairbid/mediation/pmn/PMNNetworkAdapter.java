package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * An adapter whose network bids in the exchange auction (programmatic mediation).
 */
public abstract class PMNNetworkAdapter extends NetworkAdapter {

    /**
     * The network's bid data for the instance, null when the instance is not programmatic.
     */
    public abstract PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType);
}
