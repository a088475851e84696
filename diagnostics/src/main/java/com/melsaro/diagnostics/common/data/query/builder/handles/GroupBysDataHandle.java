/*
 * Queries the "flatrecords" action for a group-by at a given granularity.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

public class GroupBysDataHandle extends AbstractGroupByDataHandle {

    public GroupBysDataHandle(GroupBy groupBy, IGranularityData granularity, DataSource dataSource) {
        super(groupBy, granularity, "flatrecords", dataSource);
    }

    public String buildPath() {
        // With no group-by the path is null; with one it is the empty string, so no segment is
        // added.
        if (getGroupBy() == null) {
            return null;
        }
        return "";
    }
}
