/*
 * Represents a tree-node instance built from sampling estimates rather than measured bounds. The
 * sampling constructor sets the inherited value to the estimated end minus the estimated start,
 * sets the start time to the estimated start, and keeps the sampling interval and sample count.
 * Those two fields are written after the parent's fields and read back in the same order by the
 * stream constructor. They are also offered as NUMBER_OF_SAMPLES and SAMPLING_INTERVAL metrics
 * alongside the inherited ones.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Set;

public class SupposedInstanceTreeNode extends InstanceTreeNode
{
	private static final long serialVersionUID = -5259029539774868241L;
	/** Effective interval between the samples */
	private long effectiveSamplingInterval;
	/** How many samples were taken */
	private int  numberOfSamples = 0;

	public SupposedInstanceTreeNode()
	{
	}

	public SupposedInstanceTreeNode(INodeData nodeData, long interval, int sampleCount, long estimatedStartTime, long estimatedEndTime)
	{
		super(nodeData);
		effectiveSamplingInterval = interval;
		numberOfSamples = sampleCount;
		// Duration is derived from the two estimates; for example, a start of 1000 and an end of
		// 1500 give a value of 500.
		value = estimatedEndTime - estimatedStartTime;
		startTime = estimatedStartTime;
	}

	public SupposedInstanceTreeNode(IWritable.DataIn input) throws IOException {
        super(input);
        // The version check comes after the parent's data, matching the order in which write emits
        // the version marker.
        input.readAndCheckVersion(this);
		effectiveSamplingInterval = input.readLong();
		numberOfSamples = input.readInt();
    }

	public SupposedInstanceTreeNode(final SupposedInstanceTreeNode toCopy, final boolean copyDescendantTime)
	{
		super(toCopy, copyDescendantTime);
		effectiveSamplingInterval = toCopy.effectiveSamplingInterval;
		numberOfSamples = toCopy.numberOfSamples;
	}

	@Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // The version marker sits between the parent's fields and this class's two fields, so the
        // stream constructor must read the parent, then the version, then the interval, then the
        // count.
        output.writeCycloneVersion(1);
        output.writeLong(effectiveSamplingInterval, "samplingInterval");
        output.writeInt(numberOfSamples, "numberOfSamples");
    }
	
	public long getSamplingInterval()
	{
		return effectiveSamplingInterval;
	}

	public int getNumberOfSamples()
	{
		return numberOfSamples;
	}

	@Override
	protected SupposedInstanceTreeNode shallowCopy()
	{
		// Passes false for copyDescendantTime, so the copy does not take over the source's
		// descendant-time state.
		return new SupposedInstanceTreeNode(this, false);
	}

	@Override
	public Number getValueForMetric(final Metric metric)
	{
		switch (metric.type)
		{
			case NUMBER_OF_SAMPLES:
				// Both values are boxed as Long, including the int sample count.
				return new Long(getNumberOfSamples());

			case SAMPLING_INTERVAL:
				return new Long(getSamplingInterval());

			default:
				return super.getValueForMetric(metric);
		}
	}

	@Override
	protected void getMetricTypes(final Set<Metric.Type> metrics)
	{
		// Parent types are added first, so the set ends up holding the inherited metric types plus
		// these two.
		super.getMetricTypes(metrics);
		metrics.add(Metric.Type.NUMBER_OF_SAMPLES);
		metrics.add(Metric.Type.SAMPLING_INTERVAL);
	}
}
