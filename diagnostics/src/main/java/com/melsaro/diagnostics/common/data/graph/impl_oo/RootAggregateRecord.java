/*
 * Builds per-cycle aggregate statistics for a top-level node as AggregateTimedRecord does, and
 * also keeps a WorstByLatency collection sized by topN beside them. Each instance aggregated in is
 * offered to that collection too, and merging another RootAggregateRecord pulls in its worst
 * entries. reset clears both, so the statistics and the worst list always start a new cycle
 * together.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;

import java.util.Iterator;

public class RootAggregateRecord extends AggregateTimedRecord implements IAggregateRecord
{
	private WorstByLatency worst;

	public RootAggregateRecord(INode node, int topN)
	{
		super(node);
		worst = new WorstByLatency(topN);
	}

	public void reset()
	{
		super.reset();
		worst.clear();
	}

	public WorstByLatency getWorstInstances()
	{
		return worst;
	}

	public void addWorstInstance(IRecord record)
	{
		// Only ITimedRecord values can join the worst list; any other record type throws
		// IllegalArgumentException naming its class.
		if (record instanceof ITimedRecord)
		{
			worst.addWorst((ITimedRecord) record);
		}
		else
		{
			throw new IllegalArgumentException("Invalid worst record type: " + record.getClass().getName());
		}
	}

	public void aggregate(IInstanceNode instance, IAggregationContext context)
	{
		super.aggregate(instance, context);
		worst.addWorst(instance);
	}

	public void aggregate(IAggregateRecord other, IAggregationContext context)
	{
		super.aggregate(other, context);
		// The base statistics merge for any aggregate, but worst instances carry over only from
		// another RootAggregateRecord; other aggregate types have no worst list to copy.
		if (other instanceof RootAggregateRecord)
		{
			RootAggregateRecord rar = (RootAggregateRecord) other;
			for (Iterator i = rar.getWorstInstances().iterator(); i.hasNext();)
			{
				ITimedRecord wr = (ITimedRecord) i.next();
				worst.addWorst(wr);
			}
		}
	}

    public IRecord createEmptyRecordOfSameType()
    {
    	// Always throws, so callers can't use this type as a template for fresh empty records.
    	throw new UnsupportedOperationException("this class is too specialized to implement this properly");
    }
}
