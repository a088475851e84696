/*
 * Handle for the summary action, which yields a set of summaries for a grouping and granularity.
 * Its path is the parent path followed by the path parameters. It is the starting point for
 * drill-downs: each derive method first forces the query to be built and then delegates to the
 * shared derivation strategy, which creates the child handle from this one. The validation methods
 * are test helpers that parse the rendered query with JUnit assertions.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;

import java.util.Set;

import junit.framework.Assert;

public class SummaryDataHandle extends EnterpriseServerDataHandle<Set<Summary>> {

    /**
     * Protected so subclasses can use it, and compared by the validation against the action value
     * parsed from the query.
     */
    protected static final String ACTION = "summary";

    public SummaryDataHandle(GroupBy groupBy, IGranularityData granularity, DataSource dataSource) {
        super(groupBy, granularity, ACTION, dataSource);
    }

    /**
     * Builds on the parent handle, then sets the filter set to the given one, overriding any value
     * set by the superclass constructor.
     */
    public SummaryDataHandle(SummarySetDataHandle parentDataHandle, FilterSet filterSet) {
        super(parentDataHandle);
        this.filterSet = filterSet;
    }

    public SummaryDataHandle(SummaryDataHandle parentDataHandle, FilterSet filterSet) {
        super(parentDataHandle);
        this.filterSet = filterSet;
    }

    /**
     * Package-private; builds from a ready query string and only afterwards sets the grouping.
     */
    SummaryDataHandle(String query, GroupBy groupBy, DataSource dataSource) {
        super(query, dataSource);
        setGroupBy(groupBy);
    }

    public SummarySetDataHandle deriveDrillDownDataHandle(DataHandleFactory.DataHandleType type) {
        // Delegates with a null filter set.
        return deriveDrillDownDataHandle(type, null);
    }

    public SummarySetDataHandle deriveDrillDownDataHandle(DataHandleFactory.DataHandleType type, FilterSet filterSet) {
        // build the query before deriving
        getQuery();
        // The return value of getQuery above is discarded; only its side effect of building the
        // query matters before the strategy reads this handle.
        return derivationStrategy.deriveDrillDownDataHandle(this, type, filterSet);
    }

    public EntityKeySetDataHandle deriveEntityKeySetDataHandle(DataHandleFactory.DataHandleType type,
        FilterSet filterSet) {
        // build the query before deriving
        getQuery();
        return derivationStrategy.deriveEntityKeySetDataHandle(this, type, filterSet);
    }

    public TrendDataHandle deriveTrendDataHandle(Metric metric) {
        // build the query before deriving
        getQuery();
        return derivationStrategy.deriveTrendDataHandle(this, metric);
    }

    public InstanceTreeDataHandle deriveInstanceTreeDataHandle(TreeSummary treeSummary) {
        // build the query before deriving
        getQuery();
        return derivationStrategy.deriveInstanceTreeDataHandle(this, treeSummary);
    }

    @Override
    public String buildPath() {
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(getPath());
        appendPathParameters(pathBuffer);
        return pathBuffer.toString();
    }

    @Override
    protected String buildGranularityParameter() {
        if (null == getGranularity()) {
        }

        return super.buildGranularityParameter();
    }

    @Override
    @TestingMethod
    public void validateDataHandleQuery(IGranularityData expectedGranularity, long expectedStart, long expectedEnd,
        ProbeGroupData expectedProbeGroup) {

        // Reads the action value between "action=" and the next '&', so the assertions also
        // require that action is not the last parameter; for ...action=summary&... the parsed
        // value is summary.
        String queryString = toString();
        int actionStringIndex = queryString.indexOf("action=");
        Assert.assertTrue("Should have had an action! Query is: " + queryString, (-1 != actionStringIndex));
        actionStringIndex += "action=".length();
        int endIndex = queryString.indexOf('&', actionStringIndex);
        Assert.assertTrue("Action parameter is not terminated! Query is: " + queryString, (-1 != endIndex));
        String action = queryString.substring(actionStringIndex, endIndex);
        Assert.assertEquals("Data handle should have been for summary! Query is: " + getQuery(), ACTION, action);

        super.validateDataHandleQuery(expectedGranularity, expectedStart, expectedEnd, expectedProbeGroup);
    }

    @Override
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Looks for either probegroup name form, the equals(...) form first and then name=; the
        // assertion passes only when neither appears.
        int index = queryString.indexOf("/probegroup[equals(name,'");

        if (-1 == index) {
            index = queryString.indexOf("/probegroup[name='");
        }

        Assert.assertEquals("Didn't expect to have a probegroup name in the data handle. Query is: " + queryString, -1,
            index);
    }

}
