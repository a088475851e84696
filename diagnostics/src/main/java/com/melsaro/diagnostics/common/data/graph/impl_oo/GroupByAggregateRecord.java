/*
 * Aggregate record for a GroupBy that also owns a GroupByMetrics set, the list of granularities it
 * was created with and a fixed start time.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;

import java.util.List;

/**
 * This class represents the sum total data collected for each 
 * GroupBy.
 * 
 */
public class GroupByAggregateRecord extends AggregateRecord 
{

    /**
     * Transient, so default Java serialization skips it.
     */
    private final transient GroupByMetrics groupByMetrics;
    private final List<IGranularity> granularities;


    public GroupByAggregateRecord(IAggregateNode node, GroupBy groupBy, IMonitor monitor, List<IGranularity> granularities)
    {
    	// Uses 0 as the start time.
    	this(node, groupBy, monitor, granularities, 0);
    }

    public GroupByAggregateRecord(IAggregateNode node, GroupBy groupBy, IMonitor monitor, List<IGranularity> granularities, long startTime)
    {
    	super(node);
        // Each record creates its own metrics, registered with the monitor only when monitor is
        // not null.
        this.groupByMetrics = new GroupByMetrics(groupBy, monitor);
        // The list reference is kept as given, not copied.
        this.granularities = granularities;
        this.startTime = startTime;
    }

    public GroupByMetrics getMetrics()
    {
        return groupByMetrics;
    }

    public long getStartTime()
    {
    	return startTime;
    }
    
    public List<IGranularity> getGranularities() {
    	return granularities;
    }

    @Override
    public final IRecord createEmptyRecordOfSameType()
    {
        throw new UnsupportedOperationException("this record is too specialized to properly implement this method");
    }
    
    private final long startTime;
}
