package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.ITrendManager;

/**
 * A {@link ITrendManager} with timings and interval set directly
 *
 */
public class FixedTrendManager implements ITrendManager
{
    int numberOfPoints;
    long firstPointStartTime;
    
    /**
     * The amount of time per point in the Trend.
     */
    long timePerPoint;

    
    private boolean completed;

    
    
    /**
     * Constructs a FixedTrendManager with the given start time, number of
     * points and time per point
     *
     * @param startTime
     * @param numberOfPoints
     * @param timePerPoint
     */
    public FixedTrendManager(final long startTime, int numberOfPoints,
            long timePerPoint)
    {
        this.firstPointStartTime = startTime;
        if (this.firstPointStartTime < 0)
        {
            throw new IllegalArgumentException("Invalid negative startTime: "
                    + startTime);
        }

        this.numberOfPoints = numberOfPoints;
        if (this.numberOfPoints <= 0)
        {
            throw new IllegalArgumentException(
                    "Invalid number of points: " + numberOfPoints);
        }

        this.timePerPoint = timePerPoint;
        if (this.timePerPoint <= 0)
        {
            throw new IllegalArgumentException(
                    "Invalid time per point: " + timePerPoint);
        }
    }


    @Override
    public String toString()
    {
        // The end is exclusive: the start of the last point plus one timePerPoint.
        return "start: " + firstPointStartTime + " to: "
                + (getStartTimeOfPoint(numberOfPoints-1) + timePerPoint)
                + " [numberOfPoints: " + numberOfPoints
                + ", timePerPoint: "
                + timePerPoint + ", completed: " + completed + "]";
    }


    /**
     * @return the numberOfPoints
     */
    public int getNumberOfPoints()
    {
        return numberOfPoints;
    }


    /**
     * @return the timePerPoint
     */
    public long getTimePerPoint()
    {
        return timePerPoint;
    }


    /**
     * Unlike the constructor, nothing is validated here, so a zero or negative timePerPoint can be
     * set. The number of points is kept.
     */
    public void changeTime(long newStartTime, long timePerPoint)
    {
        this.firstPointStartTime = newStartTime;
        this.timePerPoint = timePerPoint;
    }
    

    /**
     * @return The end time
     */
    public long getEndTime()
    {
        // With start 1000, 10 points and 50 per point, this gives 1000 + 9*50 + 50 = 1500, the
        // exclusive end of the last point.
        return getStartTimeOfPoint(numberOfPoints-1) + timePerPoint;
    }


    /**
     * @param point The point
     * @return the start time of the given point
     */
    public long getStartTimeOfPoint(int point)
    {
        // The product is int times long, so it is computed in long and does not overflow int. The
        // point is not range-checked.
        return firstPointStartTime + (point * timePerPoint);
    }


    public long getStartTimeOfIndex(int index)
    {
        return firstPointStartTime + (index * timePerPoint);
    }


    /**
     * @param point The point
     * @return the index for the given point, or -1 if it is out of range
     */
    public int getIndexForPoint(int point)
    {
        // Only the upper bound is checked. A negative point is returned unchanged.
        if (point < numberOfPoints)
        {
            return point;
        }
        else
        {
            return -1;
        }
    }
    
    
    /**
     * The listener is ignored, because a fixed trend never resets.
     */
    public int getIndexForTime(final long time, ResetListener listener)
    {
        return getIndexForTime(time);
    }


    public int getIndexForTime(final long time)
    {
        // Times before the first point map to -1.
        long offset = time - firstPointStartTime;
        if (offset < 0)
        {
            return -1;
        }

        // With start 1000 and 50 per point, time 1120 gives offset 120 and point 2. Times at or
        // after getEndTime map to -1 through getIndexForPoint.
        int point = (int) (offset / timePerPoint);

        return getIndexForPoint(point);
    }


    public boolean getCompleted()
    {
        return completed;
    }
    

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }
}
