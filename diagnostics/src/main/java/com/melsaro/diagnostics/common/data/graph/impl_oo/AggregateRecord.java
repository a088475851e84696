/*
 * Record that summarizes numeric samples by a running total, a count, a minimum and a maximum,
 * with the average derived as total divided by count. Single samples go through
 * aggregateInstance(), while whole records are merged by adding totals and counts and widening the
 * bounds; the general aggregate() picks the path from the record's runtime type. The stream
 * constructor reads count, minimum and maximum after the base record and a version marker, in the
 * order write() emits them. The same figures are offered by metric type for lookups and JSON
 * output.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

public class AggregateRecord
    extends Record
    implements IAggregateRecord
{

    private static final long serialVersionUID = -1042370348166206078L;
	protected long count;

    /**
     * Starts at positive infinity so the first sample always becomes the minimum; max mirrors this
     * with negative infinity.
     */
    protected double min;

    protected double max;

    public AggregateRecord() {
        this(null);
    }
  
    public AggregateRecord(IWritable.DataIn inStream, INode<?> node)
			throws IOException {
		super(inStream, node);
		inStream.readAndCheckVersion(this);
		// Must follow the base record and version marker, in the same order write() uses.
		count = inStream.readLong();
		min = inStream.readDouble();
		max = inStream.readDouble();
		
	}

	private final static byte CYCLONE_FORMAT_VERSION = 1;
   
    public void write(IWritable.DataOut outStream)
			throws IOException {
		super.write(outStream);
		outStream.writeCycloneVersion(CYCLONE_FORMAT_VERSION);
		outStream.writeLong(count,"count");
		outStream.writeDouble(min, "min");
		outStream.writeDouble(max,  "max");
	}
		    
	public void writeJson(Writer output, JsonSerialization.Context context) throws IOException
    {
        // Count is always written first, which lets every later pair be prefixed by a comma.
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.COUNT, this));

        Metric.Units defaultUnits = null;
        // Units come only from MetricData; for any other data no formatted pairs are written.
        if (getData() instanceof MetricData)
        {
            MetricData metricData = (MetricData) getData();
            defaultUnits = metricData.getUnits();
        }

        // Each of min, max, average and total is written only when JsonUtil accepts the number,
        // then followed by its unit-formatted pair if units are known.
        if (JsonUtil.isNumberSupported(min))
        {
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair(Metric.Type.MIN, this));
            if (defaultUnits != null)
            {
                output.write(",");
                output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.MIN, this, defaultUnits));
            }
        }

        if (JsonUtil.isNumberSupported(max))
        {
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair(Metric.Type.MAX, this));
            if (defaultUnits != null)
            {
                output.write(",");
                output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.MAX, this, defaultUnits));
            }
        }

        if (JsonUtil.isNumberSupported(getAverage()))
        {
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair(Metric.Type.AVERAGE, this));
            if (defaultUnits != null)
            {
                output.write(",");
                output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.AVERAGE, this, defaultUnits));
            }
        }

        if (JsonUtil.isNumberSupported(getValue()))
        {
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair(Metric.Type.TOTAL, this));
            if (defaultUnits != null)
            {
                output.write(",");
                output.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.TOTAL, this, defaultUnits));
            }
        }
    }
 
    //////////////////////////////////////////////////////////////
    //
    // /// Construction
    //

    public AggregateRecord(INode<?> node) {
        // Empty record: zero total and count, with min and max at the infinities so any sample
        // replaces them.
        this(node, 0.0, 0, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }
 
    public AggregateRecord(INode<?> node,
                           double value, long count,
                           double min, double max) {
        super(node, value);
        this.count = count;
        this.min = min;
        this.max = max;
    }

  
    

    @Override
    public String toString() {
        return super.toString()
                + ", count: " + count
                + ", minimum: " + min
                + ", maximum: " + max;
    }

    //////////////////////////////////////////////////////////////
    //
    // /// Data
    //

    public void reset() {
        super.reset();
        count = 0;
        // Back to the infinities, so the next sample sets both bounds.
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    public boolean hasAnyData(INode.RecordContext recordContext) {
        // True only when count is positive, whatever the record context.
        return count > 0;
    }

    public long getCount() {
        return count;
    }

    public double getMinimum() {
        return min;
    }

    public double getMaximum() {
        return max;
    }

    public void aggregate(IRecord record, IAggregationContext context) {
        // Dispatch by runtime type: instance nodes add one sample, probe trends add each point of
        // their chain from head onward, and anything else must be an IAggregateRecord or the cast
        // throws ClassCastException.
        if (record instanceof IInstanceNode) {
            aggregate((IInstanceNode) record, context);
        } else if (record instanceof ProbeTrendRecord) {
            ProbeTrendRecord trend = (ProbeTrendRecord) record;
            for (IProbeTrendPoint point = trend.getTrendHead();
                 null != point;
                 point = point.getNext())
                aggregate(point, context);
        } else aggregate((IAggregateRecord) record, context);
    }

    public void aggregate(IInstanceNode instance, IAggregationContext context) {
        aggregateInstance(instance.getValue());
    }


    protected void aggregateInstance(double value) {
        aggregateValue(value);
        // One sample raises the count by exactly one and may move either bound.
        ++count;
        if (value < min) min = value;
        if (value > max) max = value;
    }

    public void aggregate(IAggregateRecord record, IAggregationContext context) {
        aggregate(record.getValue(), record.getCount(), record.getMinimum(), record.getMaximum());
    }

    public void aggregate(double value, long count,
                          double min, double max) {
        // Merges a pre-aggregated record; in this class {total 10, count 2, min 3, max 7} into
        // {total 5, count 1, min 5, max 5} gives total 15, count 3, min 3, max 7.
        aggregateValue(value);
        this.count += count;
        if (min < this.min) this.min = min;
        if (max > this.max) this.max = max;
    }

    /**
     * Summed here; AggregateMetricRecord overrides this so its first value replaces the total.
     */
    protected void aggregateValue(double value) {
        this.value += value;
    }

    /////////////////////////////////////////////////////////
    //
    // ///////
    //
    // Average
    //
    // ///////
    //
    /////////////////////////////////////////////////////////

    public double getAverage() {
        // Plain double division: with count 0 it gives NaN for a zero total and an infinity
        // otherwise, never an exception.
        return value / count;
    }
    
    /////////////////////////////////////////////////////////
    //
    // ///////
    //
    // Metric Helpers
    //
    // ///////
    //
    /////////////////////////////////////////////////////////

   	@Override
	public Number getValueForMetric(Metric metric) {
		// Metric types not handled here fall through to the base record's lookup.
		switch (metric.type)
		{
			case  COUNT: return new Long(getCount());
			case MIN   : return new Double(getMinimum());
			case MAX   : return new Double(getMaximum());
			case AVERAGE: return new Double(getAverage());
			case TOTAL  : return new Double(getValue());
			default: return super.getValueForMetric(metric);
		}
	}

	public static final double getRecordMetricTypeValue(IAggregateRecord record, Metric.Type metricType)
	{
		try
		{
			// COUNT, MIN, MAX and AVERAGE come straight from the record; TOTAL and every other
			// type go through the Metric lookup, where a null value becomes NaN.
			switch (metricType)
			{
				case COUNT: return record.getCount();
				case MIN   : return record.getMinimum();
				case MAX   : return record.getMaximum();
				case AVERAGE: return record.getAverage();
				default:
				{
					Metric metric = Metric.getMetricForMetricType(metricType);
					Number metricValue = record.getValueForMetric(metric);
					return metricValue != null ? metricValue.doubleValue() : Double.NaN;
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException anywhere in the lookup yields NaN instead of
			// propagating.
			return Double.NaN;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void getMetricTypes(Set<Metric.Type> set)
	{
		super.getMetricTypes(set);
		
		// Adds the five aggregate types after the base types, matching the cases getValueForMetric
		// answers.
		set.add(Metric.Type.COUNT);
		set.add(Metric.Type.MIN);
		set.add(Metric.Type.MAX);
		set.add(Metric.Type.AVERAGE);
		set.add(Metric.Type.TOTAL);
	}
	
    /////////////////////////////////////////////////////////
    //
    // ///////
    //
    // IRecord interface
    //
    // ///////
    //
    /////////////////////////////////////////////////////////

    public IRecord createEmptyRecordOfSameType() { return new AggregateRecord(); }
    
}
