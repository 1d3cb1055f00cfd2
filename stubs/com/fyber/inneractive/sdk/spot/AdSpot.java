/*
 * Stand-in for the companion ad SDK's ad spot (com.fyber.inneractive.sdk.spot.AdSpot): a spot holds the loaded
 * content and the unit controller that shows it.
 */
package com.fyber.inneractive.sdk.spot;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

public interface AdSpot extends InneractiveAdSpot {
    AdContent getAdContent();

    InneractiveUnitController<?> getSelectedUnitController();
}
