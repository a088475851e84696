package com.melsaro.diagnostics.common.modules.timemanager;

/**
 * Refreshes the deltas of one OpalTime; TimeManager queues it for retry whenever update returns
 * false or throws.
 */
public interface IOpalTimeUpdater {
    /**
     * Attempt to update the supplied OpalTime, based on the supplied TimeManager
     * @param timeManager The time manager
     * @param time The time to update
     * @return true if successful, false otherwise
     */
    boolean update(TimeManager timeManager, OpalTime time);
}
