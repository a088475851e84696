package com.melsaro.diagnostics.common.data.graph;

/**
 * Interfaces to be implemented by listeners to status change events.
 */
public interface IStatusChangeListener {
    /**
     * @param event The event that the listener is notified of.
     */
    void statusChanged(StatusChangeEvent event);
}
