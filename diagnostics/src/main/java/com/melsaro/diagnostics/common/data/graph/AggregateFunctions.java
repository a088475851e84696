package com.melsaro.diagnostics.common.data.graph;

public class AggregateFunctions
{
	/**
	 * Calculates the standard deviation from the sum of values, their count and the sum of their squares.
	 */
	public static final double calcStdDev(double value, double count, double sumTimesSquared)
	{
		// No samples, or a sum of squares already NaN, gives NaN instead of dividing by zero.
		if (count==0 || Double.isNaN(sumTimesSquared))
			return Double.NaN;

		double mean = value/count;
		// Expands sum((x-mean)^2)/count; values 2 and 4 give sum 6, count 2, squares 20, so
		// sqrt((20-24+8)/2) = 1.4.
		return Math.sqrt((sumTimesSquared - 2*mean*value + count*mean*mean)/count);
	}


}
