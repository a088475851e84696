package com.melsaro.diagnostics.client.solution.navigation;

/**
 * Times are longs in milliseconds, as implementers use them.
 */
public interface TimeRangeContext
{
    /**
     * A marker representing an unspecified timestamp.
     */
    public static final long NOT_SPECIFIED = -1;

    boolean hasTimeRange();

    long getStart();

    long getEnd();

    long getDuration();
}
