/*
 * Fetches thresholds for a group-by through the "get_thresholds" action. It passes no granularity,
 * and its update frequency is Integer.MAX_VALUE.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

public class GetThresholdsDataHandle extends AbstractGroupByDataHandle {

    public GetThresholdsDataHandle(GroupBy groupBy, DataSource dataSource) {
        super(groupBy, null, "get_thresholds", dataSource);
    }

    public int getUpdateFrequency() {
        return Integer.MAX_VALUE;
    }

    /**
     * Empty override, so a granularity set later is discarded.
     */
    public void setGranularity(IGranularityData granularity) {

    }
}
