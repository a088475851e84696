/*
 * Result that carries nothing. Its wire form is the base fields plus a version, its legacy
 * serialized object is null, and it is never collated with other results.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class EmptyQueryResult extends QueryResult {
    public EmptyQueryResult() {
    }

    public EmptyQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
    }


    public Serializable getOldSerializedObject() {
        return (Serializable) null;
    }

    public boolean isCollatable() {
        return false;
    }


}
