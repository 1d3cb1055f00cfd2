package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.ads.PmnAdData;

/**
 * An adapter whose network bids in the exchange auction (programmatic mediation).
 */
public abstract class PMNNetworkAdapter extends NetworkAdapter {

    /**
     * The network's bid data for the instance, null when the instance is not programmatic.
     */
    public abstract PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType);

    /**
     * After a programmatic ad's show: unless its show is reported first, one of the network's activities must be in
     * front 2.5 s later, or the show is reported failed.
     */
    protected void checkForActivityInstance(PmnAdData ad) {
        // The context and the activity names are taken now, at show time; the delayed check and
        // its failure report are left to PmnEventReporter.
        PmnEventReporter.scheduleActivityCheck(ad, getContextReference(), getActivities());
    }
}
