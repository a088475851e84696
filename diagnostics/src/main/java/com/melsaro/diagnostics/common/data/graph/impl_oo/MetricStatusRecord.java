package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.IMetricStatusRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.TimedSummary;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdFactory;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdValues;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MetricStatusRecord extends StatusRecord implements IMetricStatusRecord, Summary
{
    private static final long serialVersionUID = 7278666258220461763L;

    /* How many threshold crossings (avg RT) will make the status yellow? */
    public static int MAX_VIOLATIONS_FOR_YELLOW = 3;

	// when false, a warning violation of an entry point's average uses the availability status
    public static boolean STATUS_CHANGE_TO_RED_FOR_AVAILABILITY = false;
	
    //the number of metrics here must match the number in getMetricTypes()
    private static Set<Metric> metricsSet = new HashSet<Metric>();
    private static Set<Metric.Type> metricTypeSet = new HashSet<Metric.Type>();
    static
    {
        metricsSet.add(Metric.PRIMARY_STATUS_METRIC);
        metricsSet.add(Metric.getMetric(Metric.Type.THRESHOLD, new Metric.Desc("status", "threshold", Metric.Units.COUNT)));
        
        metricTypeSet.add(Metric.Type.STATUS);
        metricTypeSet.add(Metric.Type.THRESHOLD);
    }

	/** Contains a threshold for each metric type. */
	private Threshold threshold = Threshold.NO_THRESHOLD_VALUE;
	
	/** Holds the status of each metric type.
	 * The highest bit contains a flag that the threshold was changed. */
	protected transient long bitMappedArray = 0;
		
	/** The highest bit of the bit mapped array contains the flag that the value has
	 * changed because of threshold changes. Used to rule out yellow that is caused by avg.
	 */
	private static final long HIGH_BIT_MASK = 0x8000000000000000L;

    public MetricStatusRecord(INode<?> node)
    {
    	this(node, Threshold.NOT_FOUND);
    }
    
    public MetricStatusRecord(INode<?> node, Threshold threshold)
    {
        // The initial record status is 1 when any threshold exists and 0 otherwise.
        super(node, threshold.hasAnyThreshold() ? (byte) 1 : (byte) 0);
        this.initThreshold(threshold);
    }

	/**
	 * @param threshold the threshold to use; also clears all statuses
	 */
	private void initThreshold(Threshold threshold)
	{
		this.threshold = threshold;
		this.bitMappedArray = 0;
	}

    public MetricStatusRecord(IWritable.DataIn is, INode<?> parent) throws IOException
    {
        super(is, parent);
        byte version = is.readAndCheckVersion(this);
        // Streams before version 15 store one critical value and a type ordinal; newer streams let
        // ThresholdFactory read the full threshold.
        if (version < 15)
		{
	        double rawThreshold = is.readDouble();
	        int i = is.readInt();
	        Threshold.Type threshType = Threshold.Type.values()[i];
	        this.initThreshold(ThresholdFactory.createFromTypeAndCriticalValue(threshType, rawThreshold));
		}
		else
		{
	        this.initThreshold(ThresholdFactory.createFromDataIn(version, is));
		}
    }

    // important to have the empty ctor created for aggregation
    private MetricStatusRecord(MetricStatusRecord src)
    {
        super(src.getNode(), src.getStatus());
        this.initThreshold(src.getThreshold());
    }

    /**
     * Get the status of specified metric type.
     * @param type The type of metric.
     * @return the status of the metric type, or 0 if the threshold has no such metric type
     */
    @Override
	public byte getStatus(Metric.Type type) 
	{
	    int index = threshold.getIndexOf(type);
	    if (index == -1)
	    {
	        return 0;
	    }
	    else
	    {
    		return getMetricTypeStatus(index);
	    }
	}

	@Override
	public Threshold getThreshold()
	{
		return threshold != null ? threshold : Threshold.NO_THRESHOLD_VALUE;
	}
		
    /**
     * Replaces the threshold. Returns true if the threshold was different.
     * @param theThreshold the new threshold
     * @return true if the threshold was changed
     */
    @Override
    public boolean setThreshold(Threshold theThreshold)
	{
	    // The changed flag lives in the high bit of bitMappedArray, so comparing and storing it
	    // shares the status word; the next calculateStatus reads the flag and clears it.
	    setThresholdChanged(!threshold.equals(theThreshold));
    	if (thresholdChanged()) {
    		this.threshold = theThreshold; 
    	}
	    return thresholdChanged();
	}

	/* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.IMetricStatusRecord#isThresholdBased()
     */
    @Override
	public boolean isThresholdBased()
    {
    	return true;
    }

	/**
	 * @return true if any of the thresholds in any of the metric types are dynamic. 
	 */
	@Override
	public boolean hasDynamicThreshold()
	{
		for (Metric.Type type : threshold)
		{
			if (threshold.isDynamicThreshold(type))
			{
				return true;
			}
		}
		return false;
	}
	
    @Override
	public boolean hasCustomThreshold()
	{
	    for (Metric.Type type : threshold)
		{
			if (threshold.isUserProvided(type))
			{
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.IMetricStatusRecord#hasThresholdSet()
     */
    @Override
	public boolean hasThresholdSet() 
	{
		return isThresholdSet(this.threshold);
	}
	
    /**
     * @param threshold
     * @return true if a threshold is set or false if the threshold is not set
     */
    public static final boolean isThresholdSet(Threshold threshold)
    {
        return threshold != null && threshold.isSet();
    }

    /**
     * @param thresholdValue
     * @return true if a threshold is set or false if the threshold is not set
     */
    public static final boolean isThresholdSet(double thresholdValue)
    {
        return ThresholdValues.isSet(thresholdValue);
    }

    @Override
    public byte evaluate(INode<?> node, IGranularity granularity, ITreeTraverser.Level level)
    {
        // Statuses are computed only for the finest granularity (index 0); every other granularity
        // reports -1 and leaves both the stored statuses and the record status untouched.
        if (granularity.getIndex() != 0)
        {
            return -1;
        }
        
        Args args = new Args(node, granularity);
        
        // With no aggregate record for the current bucket, every metric type in the threshold is
        // set to status 1 and a change event is sent for each one that differs.
        if (args.record == null)
        {
            for (Metric.Type type : threshold)
            {
                setStatus(type, (byte) 1, args);
            }
            return 1;
        }
               
        // The record status is the highest status of any metric type, so a single metric at 4
        // makes the whole record 4.
        byte globalStatus = 0;
        for (Metric.Type type : threshold)
        {
    		byte status = evaluateThresholdRule(type, args);
    		if (globalStatus < status)
    		{
    			globalStatus = status;
    		}
        }
		// The per-type statuses have already sent their own change events through setStatus, so
		// the overall status is stored without firing another one.
		super.setStatusWithoutChangeEvent(globalStatus);
		return globalStatus;    		
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
    	StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        for (Metric.Type type : threshold)
        {
            String statusText = IStatusRecord.Helper.getStatusText(getStatus(type));
	        Threshold.Type threshType = threshold.getType(type);
	        ThresholdValues values = threshold.getValues(type);
	        buf.append(';').append(' ');
	        buf.append(type.getKey());
	        buf.append('(').append(statusText).append(')');
	        buf.append(':');
	        buf.append(threshType.abbreviation()).append(':');
	        buf.append(values);
        }
        // The text built up in buf is not part of the returned string; only the parent text and
        // the threshold are returned.
        return super.toString() + ", threshold: "+ threshold;
    }

	/**
	 * Common code for all calculations of the status based on thresholds.
	 * @param type the metric type
	 * @param args the evaluation arguments
	 * @return the status of the metric type
	 */
	private byte evaluateThresholdRule(Metric.Type type, Args args)
	{
		Threshold.Type threshType = threshold.getType(type);
		ThresholdValues thresholdValues = threshold.getValues(type);
		if (threshType == Threshold.Type.NONE_CUSTOM || threshType == Threshold.Type.NONE_DEFAULT || thresholdValues.allValuesAreUnset())
		{
			setStatus(type, (byte) 0, args);
			return 0;
		}
		else
		{
	        return evaluateThresholdRulesStatus(type, args);
		}
	}
	
	/**
	 * Evaluates the status of a metric type and stores it.
	 * @param type the metric type
	 * @param args the evaluation arguments; a <tt>null</tt> record gives status 1.
	 * @return the calculated status
	 */
	private byte evaluateThresholdRulesStatus(Metric.Type type, Args args)
	{
	    byte status;
		if (args.record != null)
		{
			status = calculateStatus(type, args);
		}
		else
		{
			status = 1;
		}
	    setStatus(type, status, args);
	    return status;
	}

	private void setStatus(Metric.Type type, byte newMetricStatus, Args args)
    {
	    int typeIndex = threshold.getIndexOf(type);
	    byte oldMetricStatus = getMetricTypeStatus(typeIndex);
        if (oldMetricStatus != newMetricStatus)
		{
	        setMetricTypeStatus(typeIndex, newMetricStatus);
    		sendStatusChangeEvent(args.parent, oldMetricStatus, newMetricStatus, args.granularity, args.parent, type);
		}
    }

	protected byte getMetricTypeStatus(int typeIndex)
	{
		return IMetricStatusRecord.Util.getMetricTypeStatus(this.bitMappedArray, typeIndex);
    }

	protected void setMetricTypeStatus(int typeIndex, byte status)
	{
	    this.bitMappedArray = IMetricStatusRecord.Util.setMetricTypeStatus(this.bitMappedArray, typeIndex, status);
	}

    protected boolean thresholdChanged()
    {
    	return (this.bitMappedArray & HIGH_BIT_MASK) != 0;
    }

    protected void setThresholdChanged(boolean flag)
    {
    	if (flag)
    	{
    		this.bitMappedArray |= HIGH_BIT_MASK;
    	}
    	else
    	{
    		this.bitMappedArray &= ~HIGH_BIT_MASK;
    	}
    }
    
    /**
     * @param type the metric type
     * @param args the evaluation arguments
     * @return the status of the metric type compared against its thresholds,
     *  or -1 if the metric value could not be found
     */
    private byte calculateStatus(Metric.Type type, Args args)
    {
    	// The flag is read before it is cleared. When the threshold has just changed, a yellow
    	// result may replace an earlier red instead of being held at the worse of the two.
    	boolean allowRedToYellow = this.thresholdChanged();
    	//break the "hold the last state" condition
    	setThresholdChanged(false);
    	    
    	if (!hasThresholdSet())
    	{
    	    return 0;
    	}

        // An empty record (count zero or less) gives status 1 before any threshold values are
        // read.
        if (args.record.getCount() <= 0)
        {
            return 1;
        }
        
        IRecord record = args.record;

        double violationThreshold = threshold.getCritVal(type);
        double warningThreshold = threshold.getWarnVal(type);
        
        // fetch the value for the given metric type.
        double metricValue = getRecordValue(type, args);
        
        if (Double.isNaN(metricValue))
        {
            Loggers.THRESHOLDING.warning("Unable to get value for " + type + " from a " 
                    + record.getClass().getName() + " record that is associated with a " 
                    + record.getData().getName() + " node data.");
            
            return -1;
        }
        
        // A set critical value is checked first; violating it returns 4 whatever the warning value
        // says.
        if (ThresholdValues.isSet(violationThreshold) && violatesThreshold(metricValue, violationThreshold))
        {
            return 4;
        }
        else if (ThresholdValues.isSet(warningThreshold))
        {
            if (violatesThreshold(metricValue, warningThreshold))
            {
                // For average on node data of type AVAILABILITY_METRIC_TYPE, a warning violation is decided by
                // calculateAvailabilityStatus unless STATUS_CHANGE_TO_RED_FOR_AVAILABILITY is
                // true.
                if ((!STATUS_CHANGE_TO_RED_FOR_AVAILABILITY) && (type == Metric.Type.AVERAGE) && 
                        (record.getData().getNodeDataType() == INodeData.AVAILABILITY_METRIC_TYPE))
                {
                    return calculateAvailabilityStatus(args.record);
                }
                
                return 3;
            }
            else
            {
                return 2;
            }
        }
        else if (type != Metric.Type.AVERAGE)
        {
            return 2;  // trend based evaluation is done only for AVERAGE type.
        }
        else
        {
            // Trend checking runs only for AVERAGE with no warning value. Setting
            // MAX_VIOLATIONS_FOR_YELLOW to 0 or less turns it off, and the result is then 2.
            if (MAX_VIOLATIONS_FOR_YELLOW > 0)
            {
                if (args.summaryTrendRecord != null)
                {
                    int overThreshold = args.summaryTrendRecord.pointsOverThreshold(0, violationThreshold);
                    if (overThreshold >= MAX_VIOLATIONS_FOR_YELLOW)
                    {
                        // Without a threshold change, the result is the worse of the current
                        // status and yellow, so a red status holds until the threshold changes.
                        return allowRedToYellow ? (byte) 3 : worst(getStatus(), (byte) 3); 
                    }
                }
                else if (args.metricTrendRecord != null)
                {
                    int numPoints = args.metricTrendRecord.getNumberOfPoints();
                    
                    if (isStatusYellow(numPoints, args.metricTrendRecord))
                    {
                        return allowRedToYellow ? (byte) 3 : worst(getStatus(), (byte) 3); 
                    }
                }
            }
        }

        return 2;
    }
    
    /*
     * Gets the value of the given metric type from the record.
     * 
     * If the record does not provide the value, it is taken from the timed summary
     * aggregated from the record, if there is one.
     */
    private final static double getRecordValue(Metric.Type type, Args args)
    {
        double value =  AggregateRecord.getRecordMetricTypeValue(args.record, type);
        
        // The timed summary is consulted only when the record itself yields NaN for the type.
        if (Double.isNaN(value) && args.timedSummary != null)
        {
            value =  AggregateRecord.getRecordMetricTypeValue(args.timedSummary, type);
        }
        
        return value;
    }
    
    private final byte calculateAvailabilityStatus(IAggregateRecord record)
    {
        // The record maximum is compared against the warning value: a violation gives 1, otherwise
        // 3.
        if (violatesThreshold(record.getMaximum(), threshold.getWarnVal()))
        {
            return 1;
        }
        else
        {
            return 3;
        }
    }

    /**
     * Returns if the status should be YELLOW according to the criteria given by the user.
     * @param numPoints the number of trend points in the trend record
     * @param record the trend record
     * @return true if the status should be YELLOW according to the criteria given by the user. 
     */
    private boolean isStatusYellow(int numPoints, MetricTrendRecord record)
    {
        int howManyThresholdViolations = 0;
        for (int i = 0; i < numPoints; ++i)
        {
            // Trend points with a zero count are skipped so that empty intervals never count as
            // violations. The loop returns once MAX_VIOLATIONS_FOR_YELLOW is reached; for example,
            // with the limit at 3, the third violating point returns true.
            if (record.getTendPointCount(i) != 0)
            {
                if (isThresholdViolated(record.getTrendPointAverage(i)))
                {
                    ++howManyThresholdViolations;
                    if (howManyThresholdViolations >= MAX_VIOLATIONS_FOR_YELLOW)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a value violates the given threshold.
     * Threshold&lt;0 means lower limit, Threshold&gt;0 means upper limit.
     * @param value the value to check
     * @param threshold the threshold
     * @return true if the value violates the threshold or false otherwise.
     */
    public static boolean violatesThreshold(double value, double threshold)
    {
        // The sign of the threshold picks the direction. For 5, a value of 6 violates; for -5, a
        // value of 4 violates (4 < 5).
        return threshold > 0 ? value > threshold : value < -threshold;
    }

    @Override
    public double compareToThreshold(double value)
    {
        return StatusRecordUtil.compareToThreshold(value, threshold.getCritVal());
    }

    @Override
    public boolean isThresholdViolated(double value)
    {
        return violatesThreshold(value, threshold.getCritVal());
    }

	@Override
	public long getAllStatuses() 
	{
		return bitMappedArray;
	}

    @Override
    public void write(IWritable.DataOut out) throws IOException
    {
        super.write(out);
		this.threshold.write(out);
    }

    @Override
    public void reset()
    {
        super.reset();
        this.initThreshold(Threshold.NO_THRESHOLD_VALUE);
    }

    @Override
    public Number getValueForMetric(Metric metric)
    {
        switch (metric.getType())
        {
            case THRESHOLD:
                return threshold.getCritVal();
            default:
                return super.getValueForMetric(metric);
        }
    }

    @Override
    public Threshold getThresholdForMetric(Metric metric)
    {
        switch (metric.getType())
        {
            case THRESHOLD:
                return threshold;
            default:
                return null;
        }
    }

    @Override
	public Set<Metric.Type> getMetricTypes() 
	{
        return metricTypeSet;
	}

    @Override
    public void aggregate(IRecord other, IAggregationContext context)
    {
        // only metric status records can be aggregated into this one.
        if (!(other instanceof IMetricStatusRecord))
        {
            throw new IllegalStateException("Cannot aggregate a record of type " + other.getClass() + " into " + getClass());
        }
        
        Threshold otherThreshold = ((IMetricStatusRecord)other).getThreshold();
        // Records can be aggregated only when their warning and critical values are exactly equal;
        // any difference throws.
        if (this.threshold.getWarnVal() != otherThreshold.getWarnVal() ||
            this.threshold.getCritVal() != otherThreshold.getCritVal())
        {
            throw new IllegalStateException("Cannot aggregate metric status records with different thresholds: [" +
                    this.threshold + "] and [" + otherThreshold + ']');
        }
        
        super.aggregate(other, context);
    }

    @Override
    public Set<Metric> getMetrics()
    {
        return metricsSet;
    }

    @Override
    public IRecord createEmptyRecordOfSameType()
    {
        return new MetricStatusRecord(this);
    }
    
    private static class Args
    {
        private final INode<?> parent;
        private final IGranularity granularity;
        private final IAggregateRecord record;
        private final MetricTrendRecord metricTrendRecord;
        private final SummaryTrendRecordImpl summaryTrendRecord;
        private final TimedSummary timedSummary;
        
        Args(INode<?> parent, IGranularity granularity)
        {
            this.parent = parent;
            this.granularity = granularity;
            
            IRecord record = getRecord(parent, granularity);
            
            boolean isIAR = record instanceof IAggregateRecord;
            boolean isMTR = record instanceof MetricTrendRecord;
            boolean isSTR = record instanceof SummaryTrendRecordImpl;
            this.record = isIAR ? (IAggregateRecord) record : null; 
            this.metricTrendRecord = isMTR ? (MetricTrendRecord) record : null;
            this.summaryTrendRecord = isSTR ? (SummaryTrendRecordImpl) record : null;
            this.timedSummary = getTimedSummary(record, granularity);
        }
        
        private final static IRecord getRecord(INode<?> parent, IGranularity granularity)
        {
            if (parent instanceof IBucketedAggregateTreeNode)
            {
                IRecord record = null;
                try
                {
                    // Long.MAX_VALUE asks the granularity for the bucket index of the latest time,
                    // the rolling bucket. A missing bucket is logged and treated as no record.
                    int bucket = granularity.getBucketRecordIndex(Long.MAX_VALUE);
                    IBucketedAggregateTreeNode bucketedParent = (IBucketedAggregateTreeNode) parent;
                    record = bucketedParent.getRecord(granularity, bucket);
                }
                catch (IGranularity.NoSuchBucketException ex)
                {
                    Loggers.THRESHOLDING.warning("Missing rolling bucket: " + parent.getData().getName(), ex);
                    return null;
                }
                return record;
            }
            return null;
        }
        
        private final static TimedSummary getTimedSummary(IRecord record, IGranularity granularity)
        {
            if (record instanceof IAggregateTimedRecord)
            {
                INodeData nodeData = record.getData();
                if (nodeData != null)
                {
                    TimedSummary timedSummary = new TimedSummaryImpl(nodeData); 
                    // The granularity's bucket duration is divided by 1000 before it is passed to
                    // the timed summary aggregation.
                    long bucketDuration = granularity.getBucketDuration() / 1000;
                    
                    timedSummary.aggregate((IAggregateTimedRecord)record, bucketDuration);
                    
                    return timedSummary;
                }
            }
            return null;
        }
    }
}
