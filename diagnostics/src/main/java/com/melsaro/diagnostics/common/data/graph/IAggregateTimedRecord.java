package com.melsaro.diagnostics.common.data.graph;

public interface IAggregateTimedRecord extends IAggregateRecord, ITimedRecord, ICpuTimeRecord
{
    /**
     * Bit flags of the persisted fields of an aggregate timed record. Each flag is 1 << the
     * index of the field's trend, in the order of the TrendedFields bit flags.
     */
    public static final int FIELD_TOTAL_TIME = 1;
    public static final int FIELD_COUNT = 1 << 1;
    public static final int FIELD_MINIMUM_TIME = 1 << 2;
    public static final int FIELD_MAXIMUM_TIME = 1 << 3;
    public static final int FIELD_SUM_TIMES_SQUARED = 1 << 4;
    public static final int FIELD_EXCEPTION_COUNT = 1 << 5;
    public static final int FIELD_TIMEOUT_COUNT = 1 << 6;
    public static final int FIELD_CPU_TIME = 1 << 7;
    public static final int FIELD_CPU_TIME_COUNT = 1 << 8;

    /**
     * Get the total number of exceptions thrown by this node.
     * @return the total number of exceptions thrown by this node.
     */
    public long getExceptionCount();

    /**
     * Get the total number of times this node experienced a timeout.
     * @return the total number of times this node experienced a timeout.
     */
    public long getTotalTimeouts();

    /**
     * Running sum of squared durations, kept alongside the totals so a standard deviation can be
     * derived without storing every sample.
     */
    public double getSumTimesSquared();

    public double getStdDev();

    /**
     * The std dev expressed as a percentage of the average. Returns a value between 0 and 1.
     * @return the relative std dev
     */
    public double getRelativeStdDev();

    /**
     * Averages CPU time over the CPU-time sample count rather than the call count, since not every
     * record carries CPU data.
     */
    public double getAverageCpuTime();

     /**
      * Aggregate the metrics given in the parameters with the existing metrics.  Existing metrics
      * are incremented with the given metrics.  The number of counts is incremented by the given
      * countIncrement (usually 1, or 0 for no count increment).
      */
     public void aggregate(long duration, long exclusiveTime, long descendantTime,
                           long cpuTime, int exceptions, int timeouts, double sumTimesSquared,
                           long countIncrement, long exclusiveCpuTime);

     /**
     * Increments the aggregate records with a value and sets the exclusive min and max values.
     * Also increments the count by 1.  The exclusiveTime is used if the duration is being based on
     * agent time, and ignore if duration is being based on globally set time.  All exclusive values must be 0 if the
     * exclusiveTime passed is 0
     *
     * @param duration
     * @param exclusiveTime
     */
    public void aggregateInstance(long duration, long exclusiveTime, long descendantTime,
                                   long cpuTime, long exclusiveCpuTime);

     /**
      * Increment the number of timeouts for this record
      */
     public void incrementTimeouts(long timeouts);

}
