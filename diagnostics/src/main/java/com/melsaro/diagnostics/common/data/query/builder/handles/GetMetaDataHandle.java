/*
 * Fetches node metadata under the "get_meta" action. It can be built from a parent summary handle,
 * or from a group-by and data source with an optional filter set. Its path falls back to
 * "probegroup" when null or empty and then gets path parameters appended. Polling is fixed at 30
 * seconds.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataHolder;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;

import junit.framework.Assert;

public class GetMetaDataHandle extends EnterpriseServerDataHandle<NodeMetaDataHolder> {
    private static final String ACTION = "get_meta";
    private static final int META_DATA_UPDATE_FREQ_SECONDS = 30;

    GetMetaDataHandle(SummaryDataHandle parentDataHandle) {
        // No action is passed on this route; getAction is overridden to return the constant
        // however the handle was built.
        super(parentDataHandle);
    }

    GetMetaDataHandle(GroupBy groupBy, DataSource dataSource) {
        super(groupBy, null, ACTION, dataSource);
    }
    
    GetMetaDataHandle(GroupBy groupBy, DataSource dataSource, FilterSet filterSet) {
        super(groupBy, null, ACTION, dataSource);
        // Calls the base constructor directly rather than delegating, then attaches the filters.
        this.filterSet = filterSet;
    }

    public String getAction() {
        return ACTION;
    }

    protected String buildPath() {
        StringBuffer queryPath = new StringBuffer();
        String path = getPath();
        // A getPath result of null or "" yields "probegroup" plus any appended parameters.
        if (null == path || 0 == path.length()) {
            path = "probegroup";
        }
        queryPath.append(path);
        appendPathParameters(queryPath);
        return queryPath.toString();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }

    public int getUpdateFrequency() {
       // Fixed value, independent of the inherited update frequency.
       return META_DATA_UPDATE_FREQ_SECONDS;
    }

}
