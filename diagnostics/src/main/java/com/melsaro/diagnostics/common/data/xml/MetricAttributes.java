package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;

/**
 * Data object to hold attributes of a metric read from the stream.
 * 
 *
 */
public class MetricAttributes extends TimedRecordAttributes
{
	public String category;
	public String collector;
	public String units;
	public int duration;
	
	/**
	 * For Metrics, we need to have all of the data.  
	 */
	@Override
	public boolean isValid()
	{
		// Name, collector and units must be non-empty, and timestamp and count non-zero. A null
		// field throws instead of returning false.
		return (name.length() > 0 && collector.length() > 0 && units.length() > 0 && timestamp != 0 && count != 0);
	}
	
	@Override
	public String toString()
	{
		return "Metric: category=" + category +  ",collector=" + collector + ",units=" + units + ",duration=" + duration + ". " + super.toString();
	}
	
	public MetricData createMetricData()
	{
		// Duration is not carried into the metric data.
		return new MetricData(new Metric.Desc(category, name, units), collector);
	}
}
