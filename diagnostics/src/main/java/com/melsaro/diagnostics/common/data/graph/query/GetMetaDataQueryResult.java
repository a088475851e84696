/*
 * Wraps a NodeMetaDataHolder as a query result. It ships the holder as one encoded string of
 * Java-serialized data, written after the base fields and a version marker, and merges other
 * metadata results into its own holder in place.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataHolder;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;

import java.io.IOException;
import java.io.Serializable;

/**
 * MetaData query result
 */
public class GetMetaDataQueryResult extends QueryResult {

    private final NodeMetaDataHolder nodeMetaDataHolder;

    public GetMetaDataQueryResult(NodeMetaDataHolder nodeMetaDataHolder) {
        this.nodeMetaDataHolder = nodeMetaDataHolder;
    }

    public GetMetaDataQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        // Read order mirrors write: base fields, version 1, then the encoded holder.
        input.readAndCheckVersion(this);
        String encodedMetaData = input.readUTF();
        try {
            nodeMetaDataHolder = (NodeMetaDataHolder) SerializedDataTransporter.decodeAndDeserialize(encodedMetaData);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is rethrown as an IOException that carries it as the cause.
            throw (IOException) new IOException().initCause(e);
        }
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        String encodedMetaData = SerializedDataTransporter.serializeAndEncode(nodeMetaDataHolder);
        output.writeUTF(encodedMetaData, "encodedMetaData");
    }

    public Serializable getOldSerializedObject() {
        return nodeMetaDataHolder;
    }

    public boolean isCollatable() {
        return true;
    }

    public void collateResult(IQueryResult otherResult) {
        if (!(otherResult instanceof GetMetaDataQueryResult)) {
            throw new IllegalArgumentException("Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'");
        }
        GetMetaDataQueryResult otherMetaDataResult = (GetMetaDataQueryResult) otherResult;

        NodeMetaDataHolder otherHolder = (NodeMetaDataHolder) otherMetaDataResult.getOldSerializedObject();
        NodeMetaDataHolder thisHolder = (NodeMetaDataHolder) this.getOldSerializedObject();
        // Each of the three collections is merged only when it is present in both holders; if this
        // holder lacks one, the other's entries for it are dropped rather than copied over.
        if (thisHolder.getNodeMetaDataSet() != null && otherHolder.getNodeMetaDataSet() != null)
        {
            // addAll adds the other's elements to this holder's collection; whether duplicates
            // collapse depends on that collection's type.
            thisHolder.getNodeMetaDataSet().addAll(otherHolder.getNodeMetaDataSet());
        }
        if (thisHolder.getNodeMetaDataSummarySet() != null && otherHolder.getNodeMetaDataSummarySet() != null)
        {
            thisHolder.getNodeMetaDataSummarySet().addAll(otherHolder.getNodeMetaDataSummarySet());
        }
        if (thisHolder.getNodeMetaDataMap() != null && otherHolder.getNodeMetaDataMap() != null)
        {
            // putAll lets the other result's entry replace this one's for any key present in both.
            thisHolder.getNodeMetaDataMap().putAll(otherHolder.getNodeMetaDataMap());
        }
    }
}
