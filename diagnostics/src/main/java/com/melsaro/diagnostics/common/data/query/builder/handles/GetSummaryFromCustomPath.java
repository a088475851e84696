/*
 * Builds summary queries from exactly the caller-supplied path. The filter set is stored, but
 * buildPath adds nothing to the path. The update frequency is fixed at 0.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;

import junit.framework.Assert;

public class GetSummaryFromCustomPath extends SummaryDataHandle {
    private final String queryPath;

    GetSummaryFromCustomPath(GroupBy groupBy, DataSource dataSource, FilterSet filters, String queryPath) {
        super(groupBy, null, dataSource);
        filterSet = filters;
        this.queryPath = queryPath;
    }

    public int getUpdateFrequency() {
        return 0;
    }

    public String buildPath() {
        // Returned verbatim with no parameters, so a null queryPath yields a null path.
        return queryPath;
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }

}
