package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.sdk.ads.PmnAdData;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A pending check that one of a shown programmatic ad's activities is in front; the context is held weakly.
 */
final class ActivityCheckRequest {
    final PmnAdData ad;
    final WeakReference<ContextReference> contextReference;
    final List<String> activityNames;

    ActivityCheckRequest(PmnAdData ad, ContextReference contextReference, List<String> activityNames) {
        this.ad = ad;
        // Held weakly so a pending check does not keep the context alive; the reference may be
        // cleared before the check runs.
        this.contextReference = new WeakReference<>(contextReference);
        this.activityNames = activityNames;
    }
}
