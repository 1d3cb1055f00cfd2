package com.veldanix.promotion.Unity3d;

/**
 * Why a promotion could not be loaded: another promotion is still loading or showing, or the
 * server could not be reached or had no promotion for this app.
 */
public enum PromotionLoadError
{
    /**
     * Comes from Promotion's busy flag. Any IOException or JSONException gives UNDEFINED_ERROR.
     */
    ALREADY_IN_PROGRESS,
    UNDEFINED_ERROR
}
