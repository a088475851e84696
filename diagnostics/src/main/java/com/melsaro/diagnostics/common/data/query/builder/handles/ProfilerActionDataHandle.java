package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.SimpleGranularityDataFactory;

/**
 * Data handle that sends a profiler action query for the given group by.
 */
public class ProfilerActionDataHandle extends EnterpriseServerDataHandle {
    /**
     * 10 * 1000 = 10000, ten thousand times larger than the sibling handles' intervals.
     */
    private static final int UPDATE_FREQUENCY = 10 * 1000;

    /**
     *
     * @param dataHandleFactory - instance of data handle factory needed to create the proper data handle
     * @param groupBy - the name of the group by to query
     * @param action - the action to set on the query
     */
    public ProfilerActionDataHandle(DataHandleFactory dataHandleFactory, String groupBy, String action) {
        // The root handle uses the "1Y" granularity; the action string is passed through
        // unchanged.
        super(dataHandleFactory.createRootDataHandle(GroupBy.createGroupBy(groupBy), SimpleGranularityDataFactory.createGranularityData("1Y")));
        setAction(action);
    }

    /**
     * An empty path leaves the query without a path segment after the root handle's.
     */
    protected String buildPath() {
        return "";
    }

    public String getAction() {
        return super.getAction();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        throw new UnsupportedOperationException("Not implemented");
    }


    public int getUpdateFrequency() {
        return UPDATE_FREQUENCY;
    }
}
