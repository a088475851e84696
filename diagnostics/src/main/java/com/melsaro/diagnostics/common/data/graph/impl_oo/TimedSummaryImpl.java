/*
 * Timed summary record that combines the aggregated timing of AggregateTimedRecord with the
 * identity, metadata, thresholds and path held in a SummaryImpl.Delegate, to which the identity
 * and threshold methods forward. It also keeps the inputs for contribution metrics (a breakdown
 * count, a parent total time and a parent-children total time) and two duration-based rates (count
 * per second and load). Callers feed the contribution inputs through updateContributionValues or
 * useContributionFromSumOfChildren, and the rates through updateDurationBasedValues. aggregate
 * merges another summary, summing its rates when collating and otherwise recombining them by
 * implied duration. getValueForMetric and writeJson expose the results, and the binary writer
 * appends the fields in a fixed order that the stream constructor matches.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.TimedSummary;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Set;

public class TimedSummaryImpl extends AggregateTimedRecord implements TimedSummary, SummaryImpl.DelegateHolder, Serializable
{
    static final long serialVersionUID = 1273624288677019142L;
    
    /**
     * Final, so identity, thresholds and metadata stay with one delegate for the record's
     * lifetime.
     */
    private final SummaryImpl.Delegate delegate;
   
    /**
     * -1 means no breakdown grouping; 0 or more is a count that getContribTime() divides by when positive.
     */
    private long breakdownParentCount = -1;
    /**
     * Sum of parent totals; getContribPercent uses it only when breakdownParentCount is 0 or more
     * and this value is positive.
     */
    private long parentTotalTime;
    /**
     * Denominator for getContribPercent whenever the parent-total path does not apply.
     */
    private long parentChildrenTotalTime;

    /**
     * Both rates are set by updateDurationBasedValues or merged in aggregate.
     */
    private double countPerSec;
    private double load;

    public TimedSummaryImpl(IWritable.DataIn input) throws IOException {
        super(input, null);
        input.readAndCheckVersion(this);
        // Read order must mirror write: load, delegate, breakdown count, parent total,
        // parent-children total, countPerSec.
        this.load = input.readDouble();
        this.delegate = new SummaryImpl.Delegate(input);
        this.breakdownParentCount = input.readLong();
        this.parentTotalTime = input.readLong();
        this.parentChildrenTotalTime = input.readLong();
        this.countPerSec = input.readDouble();
    }
    
    public TimedSummaryImpl (final INodeData nodeData)
    {
        // breakdownParentCount keeps its default of -1, so contribution time uses the average
        // until a breakdown count is supplied.
        this.delegate = new SummaryImpl.Delegate(nodeData);
    }
    
    private TimedSummaryImpl(final SummaryImpl.Delegate delegate)
    {
        this.delegate = delegate;
    }

    public TimedSummaryImpl(TimedSummaryImpl summary)
    {
        // Only the key is taken from the source delegate; the contribution and rate fields are
        // copied below.
        this.delegate = new SummaryImpl.Delegate(summary.delegate.getKey());
        this.breakdownParentCount = summary.breakdownParentCount;
        this.parentTotalTime = summary.parentTotalTime;
        this.parentChildrenTotalTime = summary.parentChildrenTotalTime;
        this.countPerSec = summary.countPerSec;
        this.load = summary.load;
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.impl_oo.SummaryImpl.DelegateHolder#getDelegate()
     */
    public SummaryImpl.Delegate getDelegate()
    {
    	return this.delegate;
    }
    
    /*
       ======= Summary Interface Methods
    */
 
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.Summary#getContribTime()
     */
    public long getContribTime()
    {
        /* If breakdown count exists, then the child's total time should only be 
         * divided among those children that are not directly under the parent. 
         * That set's 'magical' number is breakdownParentCount.
         * Otherwise, use this node's average actual duration.
         */
        
        if (breakdownParentCount > 0)
        {
            /* Note that 'breakdownParentCount' could be below 0. This occurs
             * when a calculation is not done using sub-grouping of the nodes under
             * the parent. */
            
            return Math.round((double)getTotalTime()/ (double) breakdownParentCount);
        }
        
        // Used when the breakdown count is -1 or 0, giving the rounded average duration.
        return Math.round(getAverage());
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.Summary#getContribPercent()
     */
    public double getContribPercent()
    {
        /* If breakdown parent time exists, then use it. This is the case where this
         * node has a breakdown sub-tree below it.
         * Otherwise, use the parent's children's time.
         */
    	if (breakdownParentCount >=0 && parentTotalTime > 0)
    	{
    		// Returns a fraction, not a percentage; for example, 250 / 1000 gives 0.25.
    		return (double)getTotalTime()/ (double) parentTotalTime;
    	}
        // With a denominator of 0, double division yields NaN or infinity rather than throwing.
        return (double)getTotalTime()/ (double)parentChildrenTotalTime;
    }
    
    
    public double getCountPerSec()
    {
        return countPerSec;
    }
    
    public double getLoad()
    {
    	return this.load;
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // Version 2 is written after the parent's fields; the stream constructor checks it in the
        // same position.
        output.writeCycloneVersion(2);
        output.writeDouble(this.load, "load");
        this.delegate.write(output);
        output.writeLong(this.breakdownParentCount, "breakdownParentCount");
        output.writeLong(this.parentTotalTime, "parentTotalTime");
        output.writeLong(this.parentChildrenTotalTime, "parentChildrenTotalTime");
        output.writeDouble(this.countPerSec, "countPerSec");
    }

    /*
       ======= JSon support Methods
    */
    
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.impl_oo.TimedRecord#writeJson(java.io.Writer, 
     * com.melsaro.diagnostics.common.data.graph.JsonSerialization.Context)
     */
    @Override
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException
    {
        // Each writer below emits no trailing separator, so commas are inserted here between the
        // groups.
        this.delegate.writeJson(output, context);
        // write thresholds
        SummaryImpl.writeThresholdsAsJson(output, this, this.delegate);
        
        output.write(",");
        
        // write non-threshold metrics
        if (SummaryImpl.writeNonThresholdableMetricsAsJson(output, this, this.delegate) > 0)
        {
            output.write(",");
        }
        
        // write metric units
        SummaryImpl.writeMetricUnitsAsJson(output, this);
        
        output.write(",");
        
        super.writeJson(output, context);
        
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.LATENCY_CONTRIBUTION, this));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.PERCENT_CONTRIBUTION, this));
        output.write(",");
        // Throughput goes through getValueForMetric, which returns countPerSec; it is written
        // twice, raw under its abbreviation and formatted under its display name.
        final Number throughputValue = getValueForMetric(Metric.getMetricForMetricType(Metric.Type.THROUGHPUT));
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.THROUGHPUT.getAbbreviation(), throughputValue));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair(JsonUtil.getFormattedMetricTypeName(Metric.Type.THROUGHPUT),
                                                   JsonUtil.getFormattedThroughputValue(throughputValue)));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.LOAD, this));

        final INodeData nodeData = getData();
        final Metric.Units units = (nodeData instanceof MetricData) ? ((MetricData)nodeData).getUnits() : null;
        // The unit-formatted pairs appear only when the node data is MetricData with non-null
        // units.
        if (units != null)
        {
            output.write(",");
            output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.LATENCY_CONTRIBUTION, this, units));
            output.write(",");
            output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.PERCENT_CONTRIBUTION, this, units));
            output.write(",");
            output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.LOAD, this, units));
        }
    }

    /*
       ======= Metric Value Methods
    */
	public Number getValueForMetric(final Metric metric)
	{
		// This class's own four metrics are answered first, then the delegate's, and the parent's
		// only when the delegate returns null.
		switch (metric.type)
		{
			case LATENCY_CONTRIBUTION:    	return new Long(getContribTime());
			case PERCENT_CONTRIBUTION:    	return new Double(getContribPercent());
			case THROUGHPUT:              	return new Double(getCountPerSec());
			case LOAD:                        return new Double(this.getLoad());
			default: break;
		}

		Number value = this.delegate.getValueForMetric(metric);
		if (value != null)
		{
			return value;
		}
		return super.getValueForMetric(metric);
	}
	
	public Threshold getThresholdForMetric(final Metric metric)
	{
		return this.delegate.getThresholdForMetric(metric);
	}
    
	@Override
	protected void getMetricTypes(final Set<Metric.Type> metrics)
	{
		super.getMetricTypes(metrics);
		// Delegate metric types are added between the inherited types and this class's four.
		this.delegate.getMetricTypes(metrics);
		metrics.add(Metric.Type.LATENCY_CONTRIBUTION);
		metrics.add(Metric.Type.PERCENT_CONTRIBUTION);
		metrics.add(Metric.Type.THROUGHPUT);
		metrics.add(Metric.Type.LOAD);
	}
	
	public Set<Metric> getMetrics()
    {
        return SummaryImpl.getMetrics(this, MetricData.LATENCY_METRIC);
    }
    
	public Metric getMetricOfTypeForMetric(final Metric.Type type, final Metric metric)
	{
		return this.delegate.getMetricOfTypeForMetric(type, metric);
	}

	public long getMetaDataFlagsForMetric(final Metric metric) {
		return this.delegate.getMetaDataFlagsForMetric(metric);
	}

	public INodeData getDataForMetric(final Metric metric) {
		return this.delegate.getDataForMetric(metric);
	}
	
	/*
	 ======= Aggregation and Update Methods
	    */
	public void aggregate(final IRecord record, final IAggregationContext context)
    {
		if (record instanceof TimedSummaryImpl)
		{
			TimedSummaryImpl summaryRec = (TimedSummaryImpl)record;
			
	    	// Here -1 counts as 0 only when at least one side has a breakdown count. Examples: −1
	    	// and 4 give 4, 2 and 3 give 5, and −1 with −1 stays −1.
	    	if (breakdownParentCount >=0 || summaryRec.breakdownParentCount >=0)
	    	{
	    		this.breakdownParentCount = Math.max(this.breakdownParentCount, 0) + Math.max(summaryRec.breakdownParentCount, 0);
	    	}
			this.parentTotalTime += summaryRec.parentTotalTime;
			this.parentChildrenTotalTime += summaryRec.parentChildrenTotalTime;
			
			if (context instanceof Summary.ICollationContext){
				// When collating, rates are simply added.
				this.countPerSec += summaryRec.countPerSec;
				this.load += summaryRec.load;
				
			}else{

				// Otherwise each side's duration is recovered as count divided by rate, and the
				// rates are recomputed over the combined duration. Example: 10 at 2/s is 5 s, and
				// 30 at 3/s is 10 s; then 40 / 15 gives about 2.67 per second, and load is the
				// summed total time divided by 15 × 1,000,000.
				double previousDuration = countPerSec == 0 ? 0 : count / countPerSec;
				double incomingDuration = summaryRec.countPerSec == 0 ? 0 : summaryRec.count / summaryRec.countPerSec;
				double duration = previousDuration + incomingDuration;
				this.countPerSec = duration == 0 ? 0 : (count + summaryRec.count) / duration;
				this.load = duration == 0 ? 0 : (getTotalTime() + summaryRec.getTotalTime()) / (duration * 1000 * 1000);
			}
				
		 }

		// Runs after the rate merge, so count and getTotalTime above still held this record's
		// pre-merge values.
		super.aggregate(record, context);
	    this.delegate.aggregate(this, record, null);
    }

	
	public void aggregate(final IAggregateTimedRecord record, final long bucketSeconds)
	{
		// Passes a null context, so any rate from the merge is recombined by duration and then
		// replaced by values computed from bucketSeconds.
		this.aggregate(record, null);
		this.updateDurationBasedValues(bucketSeconds);
        this.delegate.aggregate(this, record, null);
	}
	
	public void useContributionFromSumOfChildren(final long count, final long total)
	{
		this.breakdownParentCount = count;
		this.parentChildrenTotalTime = total;
		// A parent total of -1 makes getContribPercent use the children's total, and the count
		// becomes the divisor in getContribTime.
		this.parentTotalTime = -1;
	}

	
	public void updateContributionValues(final ITimedRecord parentRecord, final IAggregateRecord breakDownRecord, final ITimedRecord parentChildrenRecord)
	{
		if (breakDownRecord != null)
		{
		    if (breakdownParentCount == -1)
			{
				// Lifts the no-breakdown marker to 0 before adding, so −1 combined with a count of
				// 3 gives 3, not 2.
				breakdownParentCount++;
			}
			breakdownParentCount+= breakDownRecord.getCount();
		}
		if (parentRecord != null)
		{
			// Parent and parent-children totals accumulate over repeated calls rather than being
			// replaced.
			this.parentTotalTime += parentRecord.getTotalTime();
		}
		if (parentChildrenRecord != null)
		{
			parentChildrenTotalTime += parentChildrenRecord.getTotalTime();
		}
	}

	
	public void addChildTypes(final long childTypes)
	{
		this.delegate.addChildTypes(childTypes);
	}


	public long getChildTypes()
	{
		return this.delegate.getChildTypes();
	}
	
	
	public void updateDurationBasedValues(final long durationSeconds)
	{
		// Overwrites both rates instead of accumulating them.
		this.countPerSec = this.calculateCountPerSec(durationSeconds);
		this.load = this.calculateLoad(durationSeconds);
	}
	
	/*
		======= Identity Methods
    */
    @Override
    public String toString()
    {
        return getData().getDisplayName();
    }
    
	
	public EntityKey getUniqueKey()
    {
        return this.delegate.getKey();
    }
    
    public String getName()
    {
        return getData().getName();
    }
    
	public INodeData getData()
    {
    	// Node data comes from the delegate, so toString and getName depend on it too.
    	return this.delegate.getData();
    }
    
	public MetaDataFlags getMetaDataFlags()
	{
		return this.delegate.getMetaDataFlags();
	}
	
	public void setMetaDataFlags(final MetaDataFlags  flags)
	{
		this.delegate.setMetaDataFlags(flags);
	}
	
	public void setParentPath(ArrayList<INode> parentPath) {
        this.delegate.setParentPath(parentPath);
    }
    
    public ArrayList<INodeData> getPath() {
        return this.delegate.getPath();
    }

    @Override
    public IRecord createEmptyRecordOfSameType()
    {
        // A new delegate with this record's key, so the empty record has the same identity but
        // its own status and thresholds.
        return new TimedSummaryImpl(new SummaryImpl.Delegate(this.delegate.getKey()));
    }
}
