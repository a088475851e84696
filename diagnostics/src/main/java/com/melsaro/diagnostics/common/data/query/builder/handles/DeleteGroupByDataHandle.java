package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

/**
 * The data handle for removing a groupby. This handle is always in "update now" mode (it only runs a single time).
 */
public class DeleteGroupByDataHandle extends AbstractGroupByDataHandle {

    public DeleteGroupByDataHandle(GroupBy groupBy, DataSource dataSource) {
        // No granularity and a fixed "delete_groupby" action, because a delete is not time-based.
        super(groupBy, null, "delete_groupby", dataSource);
    }

    /**
     * @see DataHandle#getUpdateFrequency()
     */
    @Override
    public int getUpdateFrequency() {
        // Integer.MAX_VALUE as the frequency keeps it from repeating, so the delete runs once.
        return Integer.MAX_VALUE;
    }

    /**
     * Ignored so that the granularity stays null after construction.
     */
    @Override
    public void setGranularity(IGranularityData granularity) {
        // do nothing
    }
}
