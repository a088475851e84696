package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.ITrendManager;

/**
 * Circular buffer of trend points: point 0 (the oldest) is stored at firstIndex, and later points
 * wrap around modulo numberOfPoints.
 */
public class RollingTrendManager extends FixedTrendManager {

	int firstIndex = 0;

	final transient ITrendManager.ResetListener listener;

	/**
	 * Use this constructor when you don't know what the trend start time is,
	 * and clients of this class will be responsible for calling
	 * {@link #getIndexForTime(long, com.melsaro.diagnostics.common.data.graph.ITrendManager.ResetListener)} to initialize.
	 * @param numberOfPoints
	 * @param timePerPoint
	 * @param listener
	 */
	public RollingTrendManager(int numberOfPoints, long timePerPoint, ITrendManager.ResetListener listener)
	{
		this(0,numberOfPoints,timePerPoint,listener);
	}

	public RollingTrendManager(long firstPointStartTime, int numberOfPoints, long timePerPoint, ITrendManager.ResetListener listener)
	{
		super(firstPointStartTime,numberOfPoints,timePerPoint);
		this.listener = listener;
	}

	@Override
	public void changeTime(long newStartTime, long timePerPoint)
	{
		throw new UnsupportedOperationException("Can't change time for a rolling trend");
	}

	@Override
	public int getIndexForPoint(int point)
	{
		// Example: numberOfPoints 10, firstIndex 7, point 5 gives index 2.
		return (firstIndex + point) % numberOfPoints;
	}

	private int getPointForIndex(int index)
	{
		if (index >= numberOfPoints)
		{
			return -1;
		}
		// Indexes at or after firstIndex hold the first points; indexes below it hold the points
		// that wrapped to the front.
		if (index >= firstIndex)
		{
			return index - firstIndex;
		}
		else
		{
			//we wrapped
			return numberOfPoints - firstIndex + index;
		}
	}

	@Override
	public long getStartTimeOfIndex(int index)
	{
		return getStartTimeOfPoint(getPointForIndex(index));
	}

	@Override
	public int getIndexForTime(long time)
	{
		return getIndexForTime(time, listener);
	}

	@Override
	public int getIndexForTime(long time, ITrendManager.ResetListener listener)
	{
		long offset = time - firstPointStartTime;
		if (offset < 0)
		{
			return -1;
		}
		// Example: timePerPoint 1000, offset 12500 gives point 12.
		long point = offset / timePerPoint;
		if (point < numberOfPoints)
		{
			return getIndexForPoint((int) point);
		}
		else if (0 == firstPointStartTime) {
			//we only make this optimization when I don't already have the first 
			//point start time--meaning that I have never fired a reset.
			firstPointStartTime = time;
			return 0;
		}

		if (null == listener)
		{
			return -1;
		}

		// Example: 10 points and point 12 gives a roll of 3 and a new start 3 slots later.
		int pointsToRoll = ((int) point) + 1 - numberOfPoints;
		// Rolling by more than the whole buffer only needs each slot cleared once.
		int movement = Math.min(pointsToRoll, numberOfPoints);
		long newStartTime = firstPointStartTime + (pointsToRoll * timePerPoint);
		// Each cleared slot takes a time past the last kept point; on a full roll no point is kept
		// and the times start at newStartTime.
		long trendStartTime = newStartTime + ( (numberOfPoints-movement) * timePerPoint);
		for (int i = 0; i < movement; i++)
		{
			int indexToClear = getIndexForPoint(i);
			if (i > 0)
				trendStartTime += timePerPoint;
			listener.resetTrendAtIndex(indexToClear, trendStartTime);
		}
		//slide the starting index...
		firstIndex = getIndexForPoint(movement);
		firstPointStartTime = newStartTime;
		// Passing a null listener makes the retry return -1 instead of rolling again, though after
		// this shift the time always lands in range.
		return getIndexForTime(time, null);
	}

	public int getFirstIndex()
	{
		return firstIndex;
	}
}
