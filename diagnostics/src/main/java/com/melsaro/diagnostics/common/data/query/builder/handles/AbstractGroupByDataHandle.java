package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

import junit.framework.Assert;

/**
 * A data handle that contains common functionality for groupby data handles.
 */
public abstract class AbstractGroupByDataHandle<DATA_TYPE> extends EnterpriseServerDataHandle<DATA_TYPE> {

    /**
     * Set the <code>GroupBy</code>, the <code>IGranularityData</code>,
     * the action and the <code>DataSource</code>.
     * 
     * @param groupBy
     * @param granularity
     * @param action
     * @param dataSource
     */
    public AbstractGroupByDataHandle(GroupBy groupBy, IGranularityData granularity, String action, DataSource dataSource) {
        // The granularity may be null, as the delete subclass passes.
        super(groupBy, granularity, action, dataSource);
    }

    /**
     * There is no probe group at this level.
     */
    @Override
    public String buildPath() {
        // we don't have a probe group
        if (getGroupBy() != null) {
            // With a group-by set, the path is empty rather than null, because no probe group
            // belongs in it. Null is returned only when the group-by is missing.
            return "";//$NON-NLS-1$
        }

        return null;
    }

    /**
     * no probes or automs in the uri.
     * 
     * @see AbstractDataHandle#validateForAllProbeGroups(String)
     */
    @Override
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Any query that holds "probegroup" fails here, for this handle and all its subclasses
        // alike.
        Assert.assertEquals("Should not have a probe group!", -1, queryString.indexOf("probegroup")); //$NON-NLS-1$
    }

    /**
     * no probes or automs in the uri.
     * 
     * @see AbstractDataHandle#validateForSpecificProbeGroup(String, String)
     */
    @Override
    @TestingMethod
    public void validateForSpecificProbeGroup(String queryString, String expectedProbeGroupName) {
        // The expected probe group name is ignored, because a group-by query must carry no probe
        // group at all.
        Assert.assertEquals("Should not have a probe group!", -1, queryString.indexOf("probegroup")); //$NON-NLS-1$
    }


}
