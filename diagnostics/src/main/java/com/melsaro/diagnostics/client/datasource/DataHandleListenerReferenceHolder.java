package com.melsaro.diagnostics.client.datasource;

/**
 * Holds references to DataHandleListeners that are otherwise unreferenced.
 */
public interface DataHandleListenerReferenceHolder {

    /**
     * Used to hold a reference to a DataHandleListener, if there is <b>NO</b>
     * reference present on it in some other part of the system.
     */
    void holdReference(DataHandleListener dhl);

    /**
     * Used to release a reference previously held by holdReference.
     */
    void releaseReference(DataHandleListener dhl);
}
