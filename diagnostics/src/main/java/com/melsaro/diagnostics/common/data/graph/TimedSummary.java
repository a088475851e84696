package com.melsaro.diagnostics.common.data.graph;

/**
 * A summary that also carries timing values such as contribution time, rate and load.
 */
public interface TimedSummary extends Summary, IAggregateTimedRecord {
    /**
     * The raw cumulative time spent in this operation.
     *
     * @return time the node spent (raw)
     */
    long getContribTime();

    /**
     * The percent of time spent in this operation.
     *
     * @return the contribution as a percent
     */
    double getContribPercent();

    /**
     * The number of times this node has been called per second.
     *
     * @return count per second
     */
    double getCountPerSec();


    /**
     * A synthetic load number which roughly corresponds to the
     * number of simultaneous invocations of a Java method.
     *
     * @return the average concurrency of a Java method.
     */
    double getLoad();

    /**
     * Merges another record's values into this one, together with an extra count added to the
     * total.
     */
    void aggregate(IAggregateTimedRecord summaryRecord, long additionalCount);

    /**
     * Call this method only once, if at all, after all aggregations have occurred.
     *
     * @param duration - the duration of this summary node
     */
    void useContributionFromSumOfChildren(long contribTime, long duration);
}
