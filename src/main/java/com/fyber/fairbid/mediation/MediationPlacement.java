package com.fyber.fairbid.mediation;

/**
 * A placement as an auction bid names it.
 */
public final class MediationPlacement {
}
