/*
 * Record that accumulates child records or raw value, count, minimum and maximum, and reports
 * count, extremes and average.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface IAggregateRecord extends IRecord
{
	public long getCount();
	public double getMinimum();
	public double getMaximum();

	public double getAverage();

	public void aggregate(IRecord childRecord, IAggregationContext aggContext);
	public void aggregate(double value, long sourceCount, double minimum, double maximum);

	public IRecord createEmptyRecordOfSameType();

}
