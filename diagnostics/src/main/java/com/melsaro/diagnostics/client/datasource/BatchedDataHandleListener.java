package com.melsaro.diagnostics.client.datasource;

import java.util.Map;

/**
 * Receives the output of a BatchedDataSource - this is modelled on
 * DataHandleListener.
 * <p>
 * When this listener receives results, it contains the data and errors of all
 * the handles of one completed round.
 */

public interface BatchedDataHandleListener<DATA_TYPE> {
    /**
     * Both maps are never null; a handle appears in whichever map matches what it reported, and a
     * round with no errors passes an empty error map.
     */
    void dataChanged(
        Map<DataHandle<DATA_TYPE>, DATA_TYPE> data,
        Map<DataHandle<DATA_TYPE>, Exception> errors);
}
