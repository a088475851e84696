/*
 * Handle for the set_meta action on the node addressed by a parent summary handle. The metadata
 * object is serialized, encoded and then UTF-8 encoded once in the constructor, and
 * buildActionParams later emits it together with the metadata type. The path is the parent's
 * unchanged.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;

import junit.framework.Assert;

public class SetMetaDataHandle extends EnterpriseServerDataHandle<Boolean> {
    private final INodeMetaDataItem.Type metadataType;
    private final String encodedMetaData;
    private static final String ACTION = "set_meta";

    SetMetaDataHandle(SummaryDataHandle parentDataHandle, INodeMetaDataItem.Type metadataType,
        NodeMetaData nodeMetaData) throws IOException {
        super(parentDataHandle);
        this.metadataType = metadataType;
        // Serialization runs eagerly, so an IOException surfaces from the constructor rather than
        // when the query is built.
        encodedMetaData = StringHelper.encodeUtf8(SerializedDataTransporter.serializeAndEncode(nodeMetaData));
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    protected String buildActionParams() {
        StringBuilder metaDataItemBuffer = new StringBuilder();
        // Yields type='<enum name>',metadata='<encoded data>', each value in single quotes and the
        // two separated by a comma.
        metaDataItemBuffer.append("type='").append(metadataType.name()).append("'").append(",metadata='").append(
            encodedMetaData).append("'");
        return metaDataItemBuffer.toString();
    }

    @Override
    protected String buildPath() {
        return getPath();
    }

    @Override
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }
}
