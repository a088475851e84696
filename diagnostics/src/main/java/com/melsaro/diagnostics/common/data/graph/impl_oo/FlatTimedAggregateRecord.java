/*
 * Timed aggregate record that holds its own INodeData and, beyond the inherited aggregation, keeps
 * running sums of descendant wall time and CPU time. Each aggregate overload calls the superclass
 * first and then adds the source's descendant times, with the IRecord overload routing timed
 * aggregates and instance nodes to their typed overloads. Serialization follows the same
 * inherited-fields, version 1, data order as the other flat records.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class FlatTimedAggregateRecord extends AggregateTimedRecord
    implements Serializable
{
    private static final long serialVersionUID = -2616273376910266179L;

    private INodeData data;

    public FlatTimedAggregateRecord(IWritable.DataIn input) throws IOException
    {
        // Reading mirrors write: inherited fields, version check, data.
        super(input, null);

        input.readAndCheckVersion(this);

        data = (INodeData) WritableReader.read(input, /*document*/null);
    }

    public FlatTimedAggregateRecord(INodeData data)
    {
        super((INode) null);
        this.data = data;
        // Both sums start at zero so later aggregate calls accumulate from a known base.
        descendantTime = 0;
        descendantCpuTime = 0;
    }

    public FlatTimedAggregateRecord(IAggregateRecord record)
    {
        this(record.getData());

        aggregate(record, null);
    }

    public FlatTimedAggregateRecord(String name)
    {
        this(new FlatAggregateRecord.DummyAbstractNodeData(name));
    }

    @Override
    public INodeData getData()
    {
        return data;
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);

        output.writeCycloneVersion(1);

        WritableReader.write(output, data, "data");
    }

    @Override
    public void aggregate(IAggregateTimedRecord aggregateTimedRecord,
            IAggregationContext aggregationContext)
    {
        super.aggregate(aggregateTimedRecord, aggregationContext);
        // Example: a record at descendantTime 40 aggregating a source with 15 ends at 55; CPU time
        // adds the same way.
        descendantTime += aggregateTimedRecord.getDescendantTime();
        descendantCpuTime += aggregateTimedRecord.getDescendantCpuTime();
    }

    @Override
    public void aggregate(IInstanceNode instance, IAggregationContext context)
    {
        super.aggregate(instance, context);
        descendantTime += instance.getDescendantTime();
        // Only CPU time depends on the instance type. A RemoteInstanceTreeNode adds none, and any
        // other type throws after super.aggregate and the descendantTime addition have already
        // changed this record.
        if (instance instanceof ICpuTimeRecord) {
            descendantCpuTime += ((ICpuTimeRecord) instance)
                    .getDescendantCpuTime();
        } else if (instance instanceof RemoteInstanceTreeNode) {
            // Remote records carry no CPU time.
        } else {
            // Fail fast on record types that don't implement the expected
            // interfaces, so that missing aggregation is noticed.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Dispatches to the timed record or instance node overload when the
     * record is of that type. Otherwise, it calls the super method and adds
     * any descendant times the record carries.
     */
    @Override
    public void aggregate(IRecord record, IAggregationContext aggregationContext) {
        // The timed-aggregate test comes first, so a record that is also an IInstanceNode takes
        // the timed overload.
        if (record instanceof IAggregateTimedRecord) {
            aggregate((IAggregateTimedRecord) record, aggregationContext);
        } else if (record instanceof IInstanceNode) {
            aggregate((IInstanceNode) record, aggregationContext);
        } else {
            super.aggregate(record, aggregationContext);
            // In the fallback each time is added only if the record implements the matching
            // interface, so a plain record adds nothing beyond the superclass aggregation.
            if (record instanceof ITimedRecord) {
                this.descendantTime
                        += ((ITimedRecord) record).getDescendantTime();
            }
            if (record instanceof ICpuTimeRecord) {
                this.descendantCpuTime
                        += ((ICpuTimeRecord) record).getDescendantCpuTime();
            }
        }
    }
    
    @Override
    public IRecord createEmptyRecordOfSameType() {
        return new FlatTimedAggregateRecord(getData());
    }
}
