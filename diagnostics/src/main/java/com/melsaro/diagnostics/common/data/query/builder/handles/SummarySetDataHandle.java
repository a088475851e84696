/*
 * Handle for a set of summaries of one data-handle type under a parent handle. Its path is
 * normally the parent path with the type's segment and path parameters appended, with special
 * cases for services and probegroup. deriveSummaryDataHandle builds the query first and then lets
 * the shared derivation strategy create the child summary handle. The refresh interval has a floor
 * of 30, and the filter set and type can be changed after construction.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Set;

import junit.framework.Assert;

/**
 * An EnterpriseServerDataHandle that offers a strategy for deriving a SummaryDataHandle.
 */
public class SummarySetDataHandle extends EnterpriseServerDataHandle<Set<Summary>> {

    /**
     * Stays null when a query-string constructor is used, in which case buildPath returns the
     * parent path unchanged.
     */
    private DataHandleFactory.DataHandleType type;

    protected SummarySetDataHandle(EnterpriseServerDataHandle parentHandle, DataHandleFactory.DataHandleType type) {
        this(parentHandle, type, null);
    }

    public SummarySetDataHandle(EnterpriseServerDataHandle parentHandle, DataHandleFactory.DataHandleType type,
        FilterSet newFilterSet) {
        super(parentHandle);
        this.type = type;
        this.filterSet = newFilterSet;
    }

    protected SummarySetDataHandle(String query, DataSource dataSource) {
        super(query, dataSource);
    }

    /**
     * Recreates a handle from stored query parameters with the summary action and null as the last
     * argument, then restores the last known granularity and zoom interval.
     */
    public SummarySetDataHandle(String queryParams, DataSource dataSource, IGranularityData lastKnownGranularity, TimeInterval lastKnownZoomInterval) {

        super(queryParams, dataSource, "summary", null);
        setGranularity(lastKnownGranularity);
        setTimeInterval(lastKnownZoomInterval);
    }

    public SummaryDataHandle deriveSummaryDataHandle() {
        // Uses the shared empty filter set rather than null.
        return deriveSummaryDataHandle(FilterSet.EMPTY_FILTER_SET);
    }

    public SummaryDataHandle deriveSummaryDataHandle(FilterSet filterSet) {
        return deriveSummaryDataHandle(filterSet, null);
    }

    public SummaryDataHandle deriveSummaryDataHandle(FilterSet summaryFilterSet, INodeData lastNodeDataInPath) {
        // build the query before deriving
        getQuery();
        // The result of getQuery above is discarded; it is called only so the query exists before
        // the strategy reads this handle.
        return derivationStrategy.deriveSummaryDataHandle(this, lastNodeDataInPath, summaryFilterSet);
    }

    @Override
    public int getUpdateFrequency() {
        // no updates more often than every 30 seconds
        int updateFrequency = super.getUpdateFrequency();
        // Clamps to a floor of 30: a superclass value of 10 becomes 30, while 60 stays 60.
        if (updateFrequency < 30) {
            updateFrequency = 30;
        }

        return updateFrequency;
    }

    @Override
    protected String buildPath() {
        StringBuffer queryPath = new StringBuffer();
        String parentPath = getPath();

        // the services type is not appended again when the parent path already looks services up through
        // index[equals(name,'services')]/service; probegroup is not appended when the parent path already has one

        if (null != getType() &&
            (!getType().getType().equals("index[name='services']/service") ||
                (parentPath == null || !parentPath.contains("index[equals(name,'services')]/service")))) {
            String typeString = getType().getType();
            // The parent path plus '/' is written only when it is non-blank and either the type is
            // not probegroup or the parent has no probegroup; when both contain probegroup the
            // parent is dropped, so parent a/probegroup[x] with type probegroup gives probegroup
            // followed by the path parameters.
            if (null != parentPath &&
                parentPath.trim().length() > 0 && (!typeString.equals("probegroup") || parentPath.indexOf("probegroup") < 0)
            ) {

                queryPath.append(parentPath);
                queryPath.append("/");
            }

            queryPath.append(typeString);

            appendPathParameters(queryPath);

            return queryPath.toString();
        } else {
            // No type, or the services type under a parent that already looks services up, returns
            // the parent path as is, without path parameters.
            return parentPath;
        }
    }

    @Override
    protected String buildGranularityParameter() {
        if (null == getGranularity()) {
        }

        return super.buildGranularityParameter();
    }

    protected DataHandleFactory.DataHandleType getType() {
        return type;
    }

    protected void setType(DataHandleFactory.DataHandleType type) {
        this.type = type;
    }

    @Override
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Passes only when neither probegroup name form is present in the query.
        int index = queryString.indexOf("/probegroup[equals(name,'");

        if (-1 == index) {
            index = queryString.indexOf("/probegroup[name='");
        }

        Assert.assertEquals("Didn't expect to have a probegroup name in the data handle. Query is: " + queryString, -1, index);
    }

    public void setFilterSet(FilterSet filterSet) {
        this.filterSet = filterSet;
    }

}
