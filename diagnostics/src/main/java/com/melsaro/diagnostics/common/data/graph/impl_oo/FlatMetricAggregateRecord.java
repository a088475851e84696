/*
 * Metric-aggregate counterpart of FlatAggregateRecord: it holds its own INodeData, can be built
 * from a stream, data, a source record or a bare name, and serializes as inherited fields, version
 * 1, then the data.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class FlatMetricAggregateRecord extends AggregateMetricRecord
        implements Serializable {
    static final long serialVersionUID = 6071409973135332048L;

    private INodeData data;

    /**
     * Leaves data null, and no method in this class sets it later, so getData returns null for
     * such a record.
     */
    public FlatMetricAggregateRecord() {
        super();
    }

    public FlatMetricAggregateRecord(IWritable.DataIn input) throws IOException {
        // Same read order as write: inherited fields, version check, then the data.
        super(input, null);

        input.readAndCheckVersion(this);

        data = (INodeData) WritableReader.read(input, /*document*/ null);
    }

    public FlatMetricAggregateRecord(INodeData data) {
        super((INode) null);
        this.data = data;
    }

    public FlatMetricAggregateRecord(IAggregateMetricRecord record) {
        this(record.getData());

        // Copies the source's data reference first, then aggregates the source with no context.
        aggregate(record, null);
    }

    public FlatMetricAggregateRecord(String name) {
        this(new FlatAggregateRecord.DummyAbstractNodeData(name));
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);

        output.writeCycloneVersion(1);

        WritableReader.write(output, data, "data");
    }

    @Override
    public INodeData getData() {
        return data;
    }

    @Override
    public IRecord createEmptyRecordOfSameType() {
        return new FlatMetricAggregateRecord(getData());
    }
}
