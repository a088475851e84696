/*
 * Holds a record's total time as its value and derives exclusive time by subtracting the summed
 * total time of the node's timed children. That child sum is computed lazily and cached in
 * descendantTime, where -1 means not yet computed. The cache is set back to -1 by reset, by the
 * value constructors, by Java deserialization and by copies made without copyDescendantTime. The
 * binary writer stores the cache after the parent's fields and the stream constructor reads it
 * back. TOTAL and EXCLUSIVE_TOTAL are offered both as metrics and as JSON pairs.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;

public class TimedRecord extends Record implements ITimedRecord
{
    private static final long serialVersionUID = -6381966458302789200L;
    
    /** a transient cache for descendant time */
    protected transient long descendantTime = -1;
    
    /**
     * Constructs an empty instance suitable for serialization
     */
    public TimedRecord() {
    	this((INode)null);
    }
    
    protected TimedRecord (final TimedRecord toCopy, final boolean copyDescendantTime)
    {
    	super(toCopy);
    	if (copyDescendantTime)
    	{
    		// Calls getDescendantTime, so copying first computes and caches the source's child sum
    		// if it is still unset.
    		this.descendantTime = toCopy.getDescendantTime();
    	}
    	else
    	{
        	this.descendantTime = -1;
    	}
    }
    
    /**
     * Constructs an instance with a value of zero
     */
    public TimedRecord(INode node) {
        this(node, 0);
    }

    public TimedRecord(IWritable.DataIn input, INode node) throws IOException {
        super(input, node);
        input.readAndCheckVersion(this);
        descendantTime = input.readLong();
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        output.writeLong(descendantTime, "descendantTime");
    }

    @Override
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException
    {
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.TOTAL, this));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.EXCLUSIVE_TOTAL, this));
        final INodeData nodeData = getData();
        // The formatted pairs are written only when the node data is MetricData with non-null
        // units; otherwise just the two raw pairs are emitted.
        final Metric.Units units = (nodeData instanceof MetricData) ? ((MetricData)nodeData).getUnits() : null;
        if (units != null)
        {
            output.write(",");
            output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.TOTAL, this, units));
            output.write(",");
            output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.EXCLUSIVE_TOTAL, this, units));
        }
    }

    /**
     * Constructs an instance with the specified value
     *
     * @param value
     */
    public TimedRecord(INode node, final double value) {
        super(node, value);
        this.descendantTime = -1;
    }

    private void readObject(final ObjectInputStream in)
                            throws IOException, ClassNotFoundException
    {
        // Without this, a deserialized record would leave the transient field at 0, and
        // getDescendantTime would return 0 without summing the children.
        this.descendantTime = -1;
        in.defaultReadObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void reset()
	{
		super.reset();
		descendantTime = -1;
	}

    public long getTotalTime()
    {
        // The double value is truncated to a long, so 12.9 becomes 12.
        return (long)getValue();
    }

    public long getExclusiveTime()
    {
       
        // Example: a total of 500 with timed children of 120 and 80 gives 500 − 200 = 300.
        return getTotalTime() - getDescendantTime();
    }
    
    /**
     * Sums the total time of the timed child records, skipping instance
     * children that have flag bit 128 set. The result is cached.
     */
    public long getDescendantTime()
    {
        final int IGNORE_FLAG = 128;
        // The sum is computed only once, so later changes to the children are not seen until reset
        // clears the cache.
        if (this.descendantTime < 0)
        {
            this.descendantTime = 0L;
            
            // A record with no node caches a descendant time of 0.
            if (null != getNode())
            {
                for (final Iterator<INode> children = ((INode) getNode()).getChildIterator(); children.hasNext();)
                {
                    INode child = children.next();
                    // A child is skipped if it is an instance node with flag bit 128 set, or if
                    // its record is not an ITimedRecord.
                    if ((!(child instanceof IInstanceNode  && ((IInstanceNode)child).isFlagBitOn(IGNORE_FLAG)))
                        && (child.getRecord() instanceof ITimedRecord))
                    {
                        ITimedRecord record = (ITimedRecord)child.getRecord();
                        this.descendantTime += record.getTotalTime();
                    }
                }
            }
        }
        return this.descendantTime;
    }

    @Override
    public Number getValueForMetric(final Metric metric)
    {
    	switch (metric.type)
    	{
    		// Both time metrics are boxed as Long; other metric types fall through to the parent.
    		case TOTAL: return new Long(getTotalTime());
			case EXCLUSIVE_TOTAL: return new Long(getExclusiveTime());
			default: break;
    	}

    	return super.getValueForMetric(metric);
    }

	@Override
	protected void getMetricTypes(final Set<Metric.Type> metrics)
	{
		super.getMetricTypes(metrics);
		metrics.add(Metric.Type.TOTAL);
		metrics.add(Metric.Type.EXCLUSIVE_TOTAL);
	}
}
