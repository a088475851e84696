/*
 * Tracks the earliest start time and latest end time seen across aggregated records, with -1 in
 * both fields meaning no data yet. The record-based aggregate widens the range from another
 * IDataTimeRange's bounds or, for other records, from the timestamp supplied by a probe-trend
 * aggregation context; any other context throws. adjustTimes trims the range against a staleness
 * cutoff, and reset returns it to empty. The statistical getters return fixed values, and the
 * value-based aggregate throws.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IDataTimeRange;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * The <code>TimeRangeRecord</code> class is a <code>Record</code> implementation
 * that tracks the start and end time of the aggregated data.
 */
public class TimeRangeRecord extends Record implements IAggregateRecord, IDataTimeRange
{
    static final long serialVersionUID = 4751484200978103893L;

    /**
     * Both bounds start at -1, and aggregate treats that as "take the incoming value".
     */
    private long startTime = -1;
    private long endTime   = -1;
    /**
     * The resolution is not cleared by reset and is the only state passed to
     * createEmptyRecordOfSameType.
     */
    private short trendResolution;

    /**
     * Constructs an instance
     */
    public TimeRangeRecord(INode node, short trendResolution)
    {
        super(node);
        this.trendResolution = trendResolution;
    }

    public TimeRangeRecord(IWritable.DataIn input, INode node) throws IOException {
        super(input, node);
        input.readAndCheckVersion(this);
        startTime = input.readMillisecondTimestamp();
        endTime = input.readMillisecondTimestamp();
        trendResolution = input.readShort();
    }

    @Override
    public String toString()
    {
        return "timeRange start: " + startTime + ", end: " + endTime;
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeVersion();
        output.writeLong(startTime, "startTime");
        output.writeLong(endTime, "endTime");
        output.writeShort(trendResolution, "trendResolution");
    }

    @Override
    public void reset()
    {
        startTime = -1;
        endTime = -1;
    }

    /**
     * Example with a range of 100–200: a cutoff of 250 clears the range and returns
     * Long.MAX_VALUE; a cutoff of 150 moves the start to 150 and returns 150; a cutoff of 50
     * leaves the range alone and returns 100. On an empty range, any cutoff of 0 or more exceeds
     * the -1 end and resets it.
     */
    public long adjustTimes(long staleTime) {
        if (staleTime > endTime) {
            reset();
        } else if (staleTime > startTime) {
            startTime = staleTime;
        }
        // An empty range reports Long.MAX_VALUE instead of -1, so the result is never smaller than
        // a real start time.
        return startTime == -1 ?
                Long.MAX_VALUE :
                startTime;
    }

    /**
     * {@inheritDoc}
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * {@inheritDoc}
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * {@inheritDoc}
     */
    public short getTrendResolution() {
        return trendResolution;
    }

    /**
     * This method is not implemented
     */
    public double getAverage() {
        return 0.0;
    }

    /**
     * This method is not implemented
     */
    public long getCount() {
        return 0;
    }

    /**
     * This method is not implemented
     */
    public double getMaximum() {
        return -Long.MAX_VALUE;
    }

    /**
     * This method is not implemented
     */
    public double getMinimum() {
        return Long.MAX_VALUE;
    }

    public void aggregate(IRecord record, IAggregationContext context)
    {
        if (record instanceof IDataTimeRange)
        {
            final IDataTimeRange dtr = (IDataTimeRange)record;
            // The -1 test is needed because -1 is smaller than any real start and would otherwise
            // never be replaced.
            if (-1 == this.startTime || dtr.getStartTime() < this.startTime)
            {
                this.startTime = dtr.getStartTime();
            }

            // An end of -1 is below any non-negative incoming end, so the first record sets the
            // end with no special case.
            if (dtr.getEndTime() > this.endTime)
            {
                this.endTime = dtr.getEndTime();
            }
        }
        else if (context instanceof ProbeTrendRecord.IProbeTrendContext)
        {
            final ProbeTrendRecord.IProbeTrendContext probeContext = (ProbeTrendRecord.IProbeTrendContext)context;
            final long timestamp = probeContext.getAggregationTimestamp();
            // Uses -1 >= so that any negative start counts as unset before the context timestamp
            // is taken.
            if (-1 >= this.startTime || timestamp < this.startTime)
            {
                this.startTime = timestamp;
            }
            
            if (timestamp > this.endTime)
            {
                this.endTime = timestamp;
            }
        }
        else
        {
            // A null context paired with a record that is not an IDataTimeRange also ends here,
            // reported as "null".
            throw new IllegalArgumentException("Invalid aggregation context: " +
                ((null == context) ? "null" : context.getClass().getName()));
        }
    }

    @Override
    public void aggregate(double value, long count, double min, double max) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean hasAnyData(INode.RecordContext recordContext) {
        // A start of 0 or -1 both count as having no data.
        return this.startTime > 0;
    }

    @Override
    public IRecord createEmptyRecordOfSameType()
    {
        // The new record has no node, and only the trend resolution is carried over.
        return new TimeRangeRecord(null, this.trendResolution);
    }
}
