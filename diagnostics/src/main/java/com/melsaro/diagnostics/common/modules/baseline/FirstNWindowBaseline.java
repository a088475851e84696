/*
 * Reports only the first MAX consecutive out-of-range samples as false, then reports true until an
 * in-range sample resets the count. For example, with MAX=2, three breaches in a row give false,
 * false, true.
 */
package com.melsaro.diagnostics.common.modules.baseline;

public class FirstNWindowBaseline extends WindowBaseline
{
	private final int MAX;
	private int count = 0;

	public FirstNWindowBaseline( int maxBreachesToReport )
	{
		this.MAX = Math.max( maxBreachesToReport, 0 );
	}

	public boolean add(double thisTime)
	{
		boolean isWithin = super.add(thisTime);
		if ( isWithin )
			count = 0;
		else
			if ( count >= MAX )
				isWithin = true;
			else
				++count;
		return isWithin;
	}
}
