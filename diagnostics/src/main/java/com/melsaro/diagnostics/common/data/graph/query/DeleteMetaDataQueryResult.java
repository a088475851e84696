/*
 * Acknowledgement of a metadata deletion that has no fields. It writes only a version after the
 * base fields, reports Boolean.TRUE as its legacy object and cannot be collated.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class DeleteMetaDataQueryResult extends QueryResult {


    public DeleteMetaDataQueryResult() {
    }

    public DeleteMetaDataQueryResult(IWritable.DataIn in) throws IOException {
        super(in);
        in.readAndCheckVersion(this);
    }


    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeCycloneVersion(1);
    }

    public Serializable getOldSerializedObject() {
        return Boolean.TRUE;
    }

    public boolean isCollatable() {
        return false;
    }

}
