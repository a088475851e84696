/*
 * Result of setting an NII that holds the node data after the update. It is written as the base
 * result's fields, then a version marker, then that node data, and read back in the same order. It
 * is never collated with other results.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

/**
 * Query result for setting an NII on an object in the node graph
 */
public class SetInfoQueryResult extends QueryResult {

    private final INodeData updatedData;

    public SetInfoQueryResult(INodeData updatedData) {
        this.updatedData = updatedData;
    }

    public SetInfoQueryResult(IWritable.DataIn in) throws IOException {
        super(in);
        // The version must be read and checked before the node data so the stream stays aligned
        // with write().
        in.readAndCheckVersion(this);
        Object data = WritableReader.read(in, null);
        // A null value passes through the cast, but an object of another type throws
        // ClassCastException.
        this.updatedData = (INodeData)data;
    }

    public Serializable getOldSerializedObject() {
        return updatedData;
    }

    public boolean isCollatable() {
        return false;
    }

    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeVersion();

        WritableReader.write(out, updatedData,"updatedData");       
    }


}
