/*
 * Copies a GroupByAggregateRecord into one that holds the source's node data directly, keeping its
 * granularities and start time and then aggregating the source into itself.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class FlatGroupByAggregateRecord extends GroupByAggregateRecord
        implements Serializable
{
    private static final long serialVersionUID = -2616273376910266179L;

    private INodeData data;

    public FlatGroupByAggregateRecord(GroupByAggregateRecord record) {
        // The data must be a GroupBy or the cast throws; the null monitor means the new
        // GroupByMetrics registers nothing.
        super(null, (GroupBy) record.getData(), null, record
                .getGranularities(), record.getStartTime());
        data = record.getData();

        aggregate(record, null);
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public INodeData getData()
    {
        return data;
    }

}
