package com.zalleria.alo.alortc;

/**
 * Interface which provides communication with filter-changing world.
 */

public interface AloRtcVideoFilterChangeListener {
    /**
     * Receives the newly active filter after a change.
     */
    void onAloRtcVideoChanged(AloRtcVideoFilter newFilter);
}
