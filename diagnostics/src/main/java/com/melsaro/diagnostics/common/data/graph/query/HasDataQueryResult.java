/*
 * Holds the single boolean answer to a hasdata query, streamed after the base fields and a version
 * marker, and is never collated with other results.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class HasDataQueryResult extends QueryResult {
    private boolean hasData;

    public HasDataQueryResult(boolean hasData) {
        this.hasData = hasData;
    }

    public HasDataQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
        hasData = input.readBoolean();
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        output.writeBoolean(hasData, "hasData");
    }

    public Serializable getOldSerializedObject() {
        // The flag is boxed as a Boolean to give callers a Serializable form.
        return new Boolean(hasData);
    }

    public boolean hasData() {
        return hasData;
    }

    public boolean isCollatable() {
        return false;
    }

}
