package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

/**
 * An interface for providing access to data regarding the invocations at a
 * node in the tree, such as the total time spent executing this node.
 */
public interface TreeSummary extends IWritable, JsonSerialization
{
    /**
     * @return The tree node's data for which this summary is providing
     * information.
     */
    INodeData getData();

    /**
     * @return The end time of this data (most recent)
     */
    public long getEndTime();

    /**
     * @return The sum of the elapsed times for all the measurements for this
     * interval.
     */
    public long getTotalTime();

    /**
     * @return The time the bucket represents.
     */
    public long getBucketTime();

    /**
     * @return A granularity data representing the granularity of the buckets.
     */
    public IGranularityData getGranularityData();
}
