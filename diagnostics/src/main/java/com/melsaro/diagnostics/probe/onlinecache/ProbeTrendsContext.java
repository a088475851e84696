/*
 * Cache context for the trends branch; it also acts as the trend-point factory that
 * ProbeTrendRecord calls back into. One configured point resolution, read once in the constructor,
 * drives both the record resolution and the alignment of trend-point timestamps to window starts.
 * Metric data gets trend records and all other data gets time-range records. Stale checks and
 * resets on trend records are routed back through this context, and other records go to the base
 * context. awaitBucketEnd sleeps until the next window boundary.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TimeRangeRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMonitoringProfileControl;

public class ProbeTrendsContext extends ProbeCacheContext implements ProbeTrendRecord.IProbeTrendContext
{
    /**
     * Holds the millisecond resolution cast to short; it is the value handed to new records.
     */
    private final short pointResolution;
    private final long pointResolutionMillis;
    private static final short DEFAULT_POINT_RESOLUTION_SECS = 20;
    /**
     * Current aggregate level, set and read through the accessors below with no synchronization.
     */
    IAggregationContext.IAggregateLevel level = null;

    public ProbeTrendsContext(IMonitoringProfileControl profileControl, PropertiesUtil properties)
    {
        super(profileControl, properties);
        // Reads "cache.trend.point.resolution" as a duration in milliseconds; when it is unset, 20
        // seconds gives 20000 ms for both fields.
        this.pointResolutionMillis = properties.getTimeDurationProperty("cache.trend.point.resolution", DEFAULT_POINT_RESOLUTION_SECS * 1000L);
        this.pointResolution = (short)this.pointResolutionMillis;
    }

    public void setCurrentAggregateLevel(IAggregationContext.IAggregateLevel level)
    {
        this.level = level;
    }

    public IAggregationContext.IAggregateLevel getCurrentAggregateLevel()
    {
        return level;
    }

    public long checkForStale(INode node, long staleTime)
    {
        IRecord record = node.getRecord();

        if(record instanceof ProbeTrendRecord) {
            // Trend records get this context so they can use it while releasing stale points;
            // other records use the base context's check.
            return ((ProbeTrendRecord)record).releaseStaleData(this, staleTime);
        } else {
            return super.checkForStale(node, staleTime);
        }
    }

    /**
     * @see ProbeCacheContext#_resetRecord(IRecord)
     */
    protected void _resetRecord(IRecord record)
    {
        // Trend records are reset through this context; other record types use the base reset.
        if(record instanceof ProbeTrendRecord) {
            ((ProbeTrendRecord)record).reset(this);
        } else {
            super._resetRecord(record);
        }
    }

    public IAggregateNode createNode(INodeData nodeData, INode parent)
    {
        // All nodes are created by the base context.

        return super.createNode(nodeData, parent);
    }

    public IAggregateRecord createRecord(IAggregateNode node, INode parent)
    {
        // A trend record is used when the data is a MetricData instance.
        if(node.getData() instanceof MetricData) {
            // Metric data gets a trend record; any other data gets a time-range record, both at
            // the configured resolution.
            return new ProbeTrendRecord(node, this.pointResolution);
        } else {
            return new TimeRangeRecord(node, this.pointResolution);
        }
    }

    /**
     * Implementation of the IProbeTrendContext interface
     *
     * @see com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord.IProbeTrendContext#getTrendPoint(INodeData,
     * long)
     */
    public IProbeTrendPoint getTrendPoint(INodeData data, long timestamp)
    {
        // Round the timestamp down to the start of its trend window
        timestamp = timestamp - (timestamp % this.pointResolutionMillis);

        // MetricData of any node data type other than 1 << 23 gets an aggregate metric record.
        if(data instanceof MetricData && data.getNodeDataType() != ((1L << 23L))) {
            // The timestamp is already aligned: 65000 with a 20000 ms resolution becomes 60000.
            return new AggregateMetricRecord(timestamp);
        }
        else {
            return new ProbeTimedRecord(timestamp);
        }
    }

    /**
     * Implementation of the IProbeTrendContext interface
     *
     * @see com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord.IProbeTrendContext#returnTrendPoint(IProbeTrendPoint)
     */
    public void returnTrendPoint(IProbeTrendPoint point)
    {
    }

    /**
     * In some cases we need to wait until the start of the next trending window
     */
    public void awaitBucketEnd(long timeNow)
    {
        // For timeNow 65000 and resolution 20000 the wait is 15000 ms, ending at 80000. A time
        // exactly on a boundary waits a full 20000 ms.
        long waitTime = pointResolutionMillis - (timeNow % pointResolutionMillis);

        try {
            // An interrupt ends the wait early and is swallowed, so the caller may resume before
            // the window ends.
            Thread.sleep(waitTime);
        } catch(InterruptedException ie) {
            // ignore this...
        }
    }
}
