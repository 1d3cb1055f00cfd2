package com.fyber.fairbid.mediation;

/**
 * What mediation decided for a show, handed to the cached ad; the networks do not read it.
 */
public final class MediationResult {
}
