/*
 * Keeps aggregated metric values in the AggregateMetricRecord base and hands all summary state
 * (node data, key, path, metadata flags, child types, thresholds, extra metrics) to a
 * SummaryImpl.Delegate. Binary output writes the base fields, then a version of 1, then the
 * delegate, and the stream constructor reads them back in that order. Aggregation updates the base
 * first and then lets the delegate see the result, so both stay in step.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Set;

public class MetricSummaryImpl extends AggregateMetricRecord implements Summary, SummaryImpl.DelegateHolder, Serializable
{
	private static final long serialVersionUID = 5579252548580103205L;
	
    /** The common summary implementation. */
    private final SummaryImpl.Delegate delegate;
    
	public MetricSummaryImpl(INodeData data)
	{
	    this.delegate = new SummaryImpl.Delegate(data);
	}

	/**
	 * Only createEmptyRecordOfSameType uses this, to build a record around a fresh delegate.
	 */
	private MetricSummaryImpl(SummaryImpl.Delegate delegate)
	{
	    this.delegate = delegate;
	}

	public MetricSummaryImpl(IWritable.DataIn is) throws IOException
	{
		// Base fields come first in the stream, so they must be read before the version and the
		// delegate, matching write.
		super(is, null);
		// Checks the version number that write puts down with writeCycloneVersion(1), which sits
		// between the base fields and the delegate.
		is.readAndCheckVersion(this);
		this.delegate = new SummaryImpl.Delegate(is);
	}
	
	@Override
    public void write(IWritable.DataOut out) throws IOException 
    {
		super.write(out);
		out.writeCycloneVersion(1);
		delegate.write(out);
    }

	@Override
	public void writeJson(Writer out, JsonSerialization.Context context) throws IOException
	{
        // The order is delegate fields, thresholds, non-threshold metrics, units and then base
        // fields, with commas between them to form one JSON object body.
        delegate.writeJson(out, context);
		SummaryImpl.writeThresholdsAsJson(out, this, delegate);
		out.write(",");
		// Adds a comma only when at least one metric was written, so an empty section leaves no
		// doubled comma.
		if (SummaryImpl.writeNonThresholdableMetricsAsJson(out, this, delegate) > 0)
		{
			out.write(",");
		}
		SummaryImpl.writeMetricUnitsAsJson(out, this);
		out.write(",");
		super.writeJson(out, context);
	}
	
	@Override
	public SummaryImpl.Delegate getDelegate() 
	{
        return delegate;
    }

    @Override
    public String toString()
    {
		// Gives only the display name of the delegate's data, not any metric values.
		return delegate.getData().getDisplayName();
	}

	@Override
	public Number getValueForMetric(Metric metric)
	{
	    // The delegate answers first; only a null from it falls through to the base record's
	    // aggregated values.
	    Number result = delegate.getValueForMetric(metric);
	    if (result != null) return result;
        return super.getValueForMetric(metric);
	}
	
	@Override
	public Threshold getThresholdForMetric(Metric metric)
	{
	    // Thresholds come only from the delegate, with no fallback to the base record.
	    return delegate.getThresholdForMetric(metric);
	}

	@Override
	protected void getMetricTypes(Set<Metric.Type> types)
	{
	    super.getMetricTypes(types);
	    delegate.getMetricTypes(types);
	    // COUNT is added by AggregateMetricRecord and is not reported by this summary.
	    types.remove(Metric.Type.COUNT);
	}

    @Override
    public Set<Metric> getMetrics()
    {
        // Casts the delegate's data to MetricData, so data of any other type throws
        // ClassCastException here.
        return SummaryImpl.getMetrics(this, (MetricData) this.getData());
    }

    @Override
    public Metric getMetricOfTypeForMetric(Metric.Type type, Metric metric)
    {
        return delegate.getMetricOfTypeForMetric(type, metric);
    }

    @Override
    public long getMetaDataFlagsForMetric(Metric metric)
    {
        return delegate.getMetaDataFlagsForMetric(metric);
    }

    @Override
    public INodeData getDataForMetric(Metric metric)
    {
        return delegate.getDataForMetric(metric);
    }

    @Override
    public void aggregate(IAggregateRecord record, IAggregationContext context) 
	{
		// The base merges the values first, so the delegate then sees this record after the merge,
		// along with the incoming record.
		super.aggregate(record, context);
        delegate.aggregate(this, record, null);
	}
	
	@Override
	public EntityKey getUniqueKey()
	{
		return delegate.getKey();
	}
	
	@Override
	public String getName()
	{
	    return getData().getName();
	}

    @Override
    public INodeData getData()
    {
        return delegate.getData();
    }
    
    @Override
    public void setParentPath(ArrayList<INode> parentPath)
    {
        delegate.setParentPath(parentPath);
    }

    @Override
    public ArrayList<INodeData> getPath()
    {
        return delegate.getPath();
    }

    @Override
    public MetaDataFlags getMetaDataFlags()
    {
        return delegate.getMetaDataFlags();
    }
    
    @Override
    public void setMetaDataFlags(MetaDataFlags metaData)
    {
        delegate.setMetaDataFlags(metaData);
    }

    @Override
    public void addChildTypes(long childTypes)
    {
        delegate.addChildTypes(childTypes);
    }
    
    @Override
    public long getChildTypes()
    {
        return delegate.getChildTypes();
    }
    
    @Override
    public void updateContributionValues(ITimedRecord parentRecord, IAggregateRecord normalizeRecord, 
                                         ITimedRecord parentChildrenRecord)
    {
        // Any call to this fails with IllegalStateException.
        throw new IllegalStateException("Metric summary does not support contribution");
    }
    
    @Override
    public void updateDurationBasedValues(long duration)
    {
        // metric summary does not contain duration
    }
    
    @Override
    public IRecord createEmptyRecordOfSameType()
    {
        // The new record gets its own delegate with this record's key, so the two records do not
        // share delegate state.
        return new MetricSummaryImpl(new SummaryImpl.Delegate(this.delegate.getKey()));
    }
}
