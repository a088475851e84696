/*
 * Result of an entity deletion that has no fields. Its wire form is the base fields plus a
 * version, its legacy object is always Boolean.TRUE, and it cannot be collated.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class DeleteEntityQueryResult extends QueryResult {

    public DeleteEntityQueryResult() {
    }

    public DeleteEntityQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeVersion();
    }

    @Override
    public Serializable getOldSerializedObject() {
        return Boolean.TRUE;
    }

    @Override
    public boolean isCollatable() {
        return false;
    }
}
