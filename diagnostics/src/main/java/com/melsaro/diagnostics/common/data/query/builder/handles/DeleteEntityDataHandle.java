/*
 * Describes a delete_entity request with a Boolean result. It is built from a SummaryDataHandle
 * and sends that action name along with the path from getPath().
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;

import junit.framework.Assert;

/**
 * Data Handle for a delete entity operation.
 */
public class DeleteEntityDataHandle extends EnterpriseServerDataHandle<Boolean> {
    private static final String ACTION = "delete_entity";

    DeleteEntityDataHandle(SummaryDataHandle parentDataHandle) {
        super(parentDataHandle);
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    protected String buildPath() {
        return getPath();
    }

    @TestingMethod
    @Override
    protected void validateForAllProbeGroups(String queryString) {
        // Assert.fail throws on every call, so the all-probe-groups check never passes for this
        // handle.
        Assert.fail();
    }
}
