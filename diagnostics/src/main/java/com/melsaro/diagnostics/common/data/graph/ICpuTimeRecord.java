package com.melsaro.diagnostics.common.data.graph;

public interface ICpuTimeRecord extends IRecord
{
    /**
     * Get the total amount of time that was spent with cpu data. If this value is different
     * from the number of times or the total duration, then we do not have CPU data for every
     * record here.
     *
     * @return
     */
    public long getTotalCpuTime();

    /**
     * Number of samples that carried CPU data; this can be lower than the call count.
     */
    public long getCpuTimeCount();

    /**
     * Get the value of the cpu time spent in all descendants of this record.
     * @return cpu time for descendant records
     */
    public long getDescendantCpuTime();

    /**
     * Get the value of the cpu time spent in just this record.
     * @return exclusive cpu time for this record
     */
    public long getExclusiveCpuTime();

    /**
     * Exclusive CPU time divided by the CPU sample count, not by the call count.
     */
    public double getAverageExclusiveCpuTime();
}
