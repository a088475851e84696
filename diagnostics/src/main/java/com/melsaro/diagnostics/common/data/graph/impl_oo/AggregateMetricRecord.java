/*
 * Aggregate record that also tracks the earliest sample timestamp, a summed duration and a link to
 * a next trend point, so records can form a chain. Samples arrive through addSample() or by
 * merging other metric records in aggregate(); both update timestamp and duration before the base
 * class folds in value, count, minimum and maximum. Unlike the base class, the first value
 * replaces the stored value instead of being added to it. The binary and JSON writers append these
 * fields after the base record's output, and reset() clears them together with the base fields.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;

public class AggregateMetricRecord
        extends  AggregateRecord
        implements IAggregateMetricRecord, IProbeTrendPoint
    {
    static final long                               serialVersionUID = 3575068206140775354L;
    
    /**
     * Context whose records are always AggregateMetricRecord for the given node; the parent
     * argument is ignored.
     */
    public final static IAggregationContext DEFAULT_CONTEXT
            = new AggregateTreeNode.DefaultAggregationContext()
                {
                public IAggregateRecord createRecord(IAggregateNode node, INode parent)
                    { return new AggregateMetricRecord(node); }
                };

    private long                                    timestamp;
    private int                                     duration;
    
    /**
     * Next link of the trend chain; null ends it.
     */
    private IProbeTrendPoint                        next;

    //////////////////////////////////////////////////////////////
    //
    ///// Construction
    //
    public AggregateMetricRecord(){this((INode)null);}
    public AggregateMetricRecord(long ts){this((INode)null); timestamp = ts;}
    public AggregateMetricRecord(INode node){super(node);}

    public AggregateMetricRecord(IWritable.DataIn inStream, INode node)
        throws IOException
        {
        super(inStream, node);
        byte version = inStream.readAndCheckVersion(this);
        // Only streams of version 6 or later carry the next link; older ones leave it null.
        // Timestamp and duration follow in every version.
        if (version >= 6)
            this.next = (IProbeTrendPoint)WritableReader.read(inStream, node);
        timestamp = inStream.readMillisecondTimestamp();
        duration = inStream.readInt();
        }
    
    private final static byte CYCLONE_FORMAT_VERSION = 1;
    
    @Override
    public void write(IWritable.DataOut outStream)
        throws IOException
        {
        super.write(outStream);
        outStream.writeCycloneVersion(CYCLONE_FORMAT_VERSION);
        // Writes an empty link when the record points to itself, which avoids recursion on a self-loop.
        if (outStream.getTargetRelease() >= 6)
            WritableReader.write(outStream, this != next ? next : null, "trendPoint");
        // Timestamp and duration are written only for target release 5 or later.
        if (outStream.getTargetRelease() >= 5)
            {
            outStream.writeLong(timestamp, "timestamp");
            outStream.writeInt(duration, "duration");
            }
        }

    @Override
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException
        {
        super.writeJson(output, context);

        // The base output ends without a separator, so a comma is needed before the fields added
        // here.
        output.write(",");
        // When a next point exists, its fields are nested in a trendPoint object ahead of the
        // timestamp and duration pairs, with a comma after the object.
        if (next != null)
            {
            output.write("\"trendPoint\"");
            output.write(":");
            output.write("{");
            next.writeJson(output, context);
            output.write("}");
            output.write(",");
            }
        output.write(JsonUtil.getJsonNameValuePair("ts", timestamp));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("dr", duration));
        }

    @Override
    public String toString(){return super.toString() + " timestamp: " + timestamp + " duration: " +duration;}
    
    
    //////////////////////////////////////////////////////////////
    //
    ///// Data
    //
    
    public IProbeTrendPoint getNext()
        { return next; }

    public void setNext(IProbeTrendPoint next)
        { this.next = next; }

    public void reset()
        {
        super.reset();
        resetAggregateMetricRecordSpecificFields();
        }
    
    /**
     * Clears only timestamp, duration and link; the base fields are left to super.reset().
     */
    protected void resetAggregateMetricRecordSpecificFields()
        { timestamp = 0; duration = 0; next = null; }
    
    public long getTimestamp()
        { return timestamp; }

    public int getDuration()
        { return duration; }

    public void aggregate(double value, long count, double min, double max, int duration)
        {
        // Duration is added before the base merge, so repeated calls accumulate the total of all
        // durations passed in.
        this.duration += duration;
        super.aggregate(value, count, min, max);
        }
    
    public void aggregate(IAggregateRecord record, IAggregationContext context)
        {
        // Rejects any record that is not a metric record, since only those provide a timestamp and
        // duration to merge.
        if (!(record instanceof IAggregateMetricRecord))
            {
            throw new IllegalArgumentException("only IAggregateMetricRecord can be aggregated into MetricTrendRecord, trying to aggregate a "
                    + record.getClass().getName());
            
            }
        IAggregateMetricRecord metricRecord = (IAggregateMetricRecord) record;
        // Keeps the earliest positive timestamp: with this record at 0 and the other at 1000 the
        // result is 1000; at 1000 against 500 it becomes 500; an other record at 0 leaves it
        // unchanged.
        long recordTimestamp = metricRecord.getTimestamp();

        //if timestamp is not set for this MetricTrendRecord then set it to first timestamp of MetricRecord being aggregated
        if (timestamp == 0)
            {
            timestamp = recordTimestamp;
            }
        else
            {
            if(recordTimestamp > 0)
                timestamp = Math.min(timestamp, recordTimestamp);
            }
        duration += metricRecord.getDuration();
        // Goes through the base four-argument merge, which calls aggregateValue() while count
        // still holds the pre-merge total.
        super.aggregate(record.getValue(), record.getCount(), record.getMinimum(), record.getMaximum());
        }

    public void addSample(double value, IMetricContext context)
        {
        if (null != context)
            {
            // The first sample with a context fixes the start time and duration then tracks
            // elapsed time, e.g. samples at 1000 and 1500 give timestamp 1000 and duration 500.
            if(timestamp == 0)
                timestamp = context.getAggregationTimestamp();
            // The difference is narrowed to int, keeping only its low 32 bits.
            if(count > 0)
                duration = (int) (context.getAggregationTimestamp() - timestamp);
            }
        // Without a context only value, count, minimum and maximum change.
        super.aggregateInstance(value);
        }

    /**
     * the first value replaces the initial value, later values are added to it
     */
    @Override
    protected void aggregateValue(double value)
        {
        // count here is still the pre-update count, because both base callers invoke this before
        // changing count.
        if (count == 0)
            this.value = value;
        else this.value += value;
        }


    //////////////////////////////////////////////////////////////
    //
    ///// IRecord interface
    //
    
    public IRecord createEmptyRecordOfSameType()
        { return new AggregateMetricRecord(); }
    }
