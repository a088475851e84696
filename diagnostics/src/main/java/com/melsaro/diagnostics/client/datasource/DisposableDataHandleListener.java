package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;

/**
 * An implementation of this interface can receive results via {@link DataHandleListener#dataReceived(DataHandle, Object) dataReceived}
 * and can be removed from processing via {@link #getDataHandle()}.
 */
public abstract class DisposableDataHandleListener<DATA_TYPE> extends DataHandleListener.Adapter<DATA_TYPE>
{
    /**
     * Returns true if this listener listens with this key and metric, false otherwise
     */
    public abstract boolean listensWithAggregationKeyAndMetric(EntityKey aggregationKey, Metric metric);

    /**
     * Gives back the handle this listener is attached to, so a caller can detach it from
     * processing.
     */
    abstract public <DH extends DataHandle<DATA_TYPE>> DH getDataHandle();
}
