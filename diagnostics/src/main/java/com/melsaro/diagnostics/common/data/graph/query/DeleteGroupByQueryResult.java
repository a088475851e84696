/*
 * Result of a group-by deletion holding one boolean, written after a version marker. The flag is
 * exposed through hasData and as the legacy Boolean, and results are not collatable.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class DeleteGroupByQueryResult extends QueryResult {

    public DeleteGroupByQueryResult(boolean hasData) {
        // The argument named hasData is stored as deleted, and hasData returns that same flag.
        this.deleted = hasData;
    }

    public DeleteGroupByQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
        deleted = input.readBoolean();
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        output.writeBoolean(deleted, "deleted");
    }

    public Serializable getOldSerializedObject() {
        return new Boolean(deleted);
    }

    public boolean hasData() {
        return deleted;
    }

    public boolean isCollatable() {
        return false;
    }

    private boolean deleted;
}
