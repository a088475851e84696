/*
 * Lists the granularities available for a group-by via the "granularities" action. It refreshes
 * every 30 * 60 = 1800, and ignores granularity changes.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

import java.util.Set;

public class GranularitiesDataHandle extends AbstractGroupByDataHandle<Set<IGranularityData>> {

    public GranularitiesDataHandle(GroupBy groupBy, DataSource dataSource) {
        super(groupBy, null, "granularities", dataSource);
    }

    public int getUpdateFrequency() {
        return 30 * 60;
    }

    /**
     * Empty override, so the handle keeps only what its constructor passed, which is null.
     */
    public void setGranularity(IGranularityData granularity) {

    }
}
