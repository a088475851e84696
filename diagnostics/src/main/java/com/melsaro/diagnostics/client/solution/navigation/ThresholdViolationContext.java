package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.common.io.INodeData;

public class ThresholdViolationContext extends NavigationContext implements TimeRangeContext
{
    private final Long timestamp;
    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000. The window extends this far on
     * each side of the timestamp.
     */
    private static final long VISUAL_BUFFER = 30 * 60 * 1000;


    /**
     * The timestamp may be null, in which case the time-range getters throw on unboxing.
     */
    public ThresholdViolationContext(INodeData selectedData, INodeData selectedMetric, Long timestamp)
    {
        super(selectedData, selectedMetric);
        this.timestamp = timestamp;
    }

    public boolean hasTimeRange()
    {
        // This compares a boxed Long with a long, so the value is unboxed. It is false for -1
        // and for null.
        return timestamp != null && timestamp != NOT_SPECIFIED;
    }

    public long getStart()
    {
        // For a timestamp t, the window starts at t - 1,800,000.
        return timestamp - VISUAL_BUFFER;
    }

    public long getEnd()
    {
        return timestamp + VISUAL_BUFFER;
    }

    public long getDuration()
    {
        // Always 3,600,000 ms, one hour, whatever the timestamp.
        return getEnd() - getStart();
    }
}
