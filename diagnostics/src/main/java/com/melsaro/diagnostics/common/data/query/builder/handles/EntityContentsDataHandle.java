/*
 * Builds queries for an entity's contents by reusing the inherited path as is, with no parameters
 * added. It reports the fixed action name. Its update frequency is the inherited one, raised to at
 * least MIN_QUERY_FREQUENCY.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.query.EntityContentsQueryResult;

import junit.framework.Assert;

public class EntityContentsDataHandle extends EnterpriseServerDataHandle<EntityContentsQueryResult>{
    private static final String ACTION = "entity_contents";
    private static final int MIN_QUERY_FREQUENCY = 60;

    EntityContentsDataHandle(SummaryDataHandle parentDataHandle) {
        super(parentDataHandle);
    }

    public String getAction() {
        return ACTION;
    }

    public int getUpdateFrequency() {
        int updateFrequency = super.getUpdateFrequency();
        // The inherited value is clamped upward only, so 15 becomes 60 while 90 is returned
        // unchanged.
        if (updateFrequency < MIN_QUERY_FREQUENCY) {
            updateFrequency = MIN_QUERY_FREQUENCY;
        }
        return updateFrequency;
    }

    protected String buildPath() {
        // Unlike the sibling handles, no type segment or path parameters are appended here.
        return getPath();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.fail();
    }
}
