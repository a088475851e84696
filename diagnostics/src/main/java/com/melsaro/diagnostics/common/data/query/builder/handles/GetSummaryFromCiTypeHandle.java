/*
 * Builds summary queries from a caller-supplied path, with path parameters appended after it. It
 * keeps the given filter set and reports an update frequency of 0.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;

import junit.framework.Assert;

public class GetSummaryFromCiTypeHandle extends SummaryDataHandle {
    /**
     * Set once by the constructor and used as the start of every built path.
     */
    private final String queryPath;

    GetSummaryFromCiTypeHandle(GroupBy groupBy, DataSource dataSource, FilterSet filters, String queryPath) {
        super(groupBy, null, dataSource);
        filterSet = filters;
        this.queryPath = queryPath;
    }

    public int getUpdateFrequency() {
        // Overrides the inherited value with 0 for every instance.
        return 0;
    }

    public String buildPath() {
        StringBuffer path = new StringBuffer();
        path.append(queryPath);
        // This appending step is what sets this handle apart from the custom-path summary handle.
        appendPathParameters(path);
        return path.toString();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }

}
