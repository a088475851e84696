/*
 * Describes a delete_meta request with a Boolean result. It is built from a SummaryDataHandle plus
 * a metadata item type, which is sent as an action parameter alongside the path from getPath().
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;

import junit.framework.Assert;

/**
 * Data Handle for a delete meta operation.
 */
public class DeleteMetaDataHandle extends EnterpriseServerDataHandle<Boolean> {
    private static final String ACTION = "delete_meta";

    private final INodeMetaDataItem.Type type;

    DeleteMetaDataHandle(SummaryDataHandle parentDataHandle, INodeMetaDataItem.Type type) {
        super(parentDataHandle);
        this.type = type;
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    protected String buildActionParams() {
        // Formats the enum constant's name in single quotes, so a constant X gives type='X'. A
        // null type throws NullPointerException here.
        return "type='" + type.name() + '\'';
    }

    @Override
    protected String buildPath() {
        return getPath();
    }

    @TestingMethod
    @Override
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }
}
