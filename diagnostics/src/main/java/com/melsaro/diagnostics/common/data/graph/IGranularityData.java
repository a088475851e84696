package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.io.IWritable;

/**
 * A granularity data object represents the configuration information associated with a
 * granularity.  Several actors need knowledge of the granularity configuration (the
 * collector, online and the consoles), but in different implementations as some granularities
 * are frozen based on certain conditions.  A granularity not only controls how much information
 * is collected by the collector and kept on the server, but the number of trend points.
 *
 * This is a lot of owner ship over multiple endpoints.  This allows each of these endpoints
 * the ability to know the general configuration information associated with a granularity.
 *
 * This additionally tracks when a record is modified so that it can be
 * consolidated with versions on other servers.
 */
public interface IGranularityData extends IWritable
{
    /**
     * Reserved granularity names.
     */
    String FIRST_GRANULARITY_NAME = "first";
    String ENTIRE_GRANULARITY_NAME = "max";

    /**
     * Get the index of this granularity data
     *
     * @return
     */
    int getIndex();

    /**
     * The number of milliseconds in this granularity.  This is only accurate for millisecond and second durations.
     * Since durations can be months long, this will return an incorrect value for large durations.
     */
    long getDuration();

    /**
     * Gets the duration in milliseconds at the given time.  This takes into account the different number
     * of milliseconds in different months.
     *
     * @param startTime
     * @return
     */
    long getDuration(long startTime);

    /**
     * Gets the start time for a bucket at the given time of this duration.  The start time will be effected by
     * the number of milliseconds occurring in the duration (bucket).  The number of milliseconds within a particular
     * month can differ (i.e. February).
     */
    long getDurationStartTime(long time);

    /**
     * Gets the start time for a bucket at the given time of this duration.  The start time will be effected by
     * the number of milliseconds occurring in the duration (bucket).  The number of milliseconds within a particular
     * month can differ (i.e. February).  In addition to the time, the index is passed in to determine if it is the
     * rolling bucket.  This is needed to know the active time difference.
     */
    long getDurationStartTime(long time, int index);

    /**
     * Gets the number of profiled buckets that should exist for this data
     */
    int getNumOnlineBuckets();

    /**
     * Gets the number of trend points to maintain in a trend
     */
    long getTrendResolution();

    /**
     * Gets whether or not this granularity data has a rolling bucket
     */
    boolean getHasRolling();

    /**
     * Get the name of this granularity.
     * @return the name of this granularity.
     */
    String getName();

    /**
     * Gets the unit of this duration as defined by java's calendar constants (i.e. Calendar.SECOND)
     */
    int getUnit();

    /**
     * Gets the number of units associated with this granularity
     */
    int getNumUnits();

    /**
     * Returns true if this should be persisted to a database
     */
    boolean getPersist();

    /**
     * Returns the retention that can be used to select summary records
     * out of the database that are older than this much retention
     */
    int getRetention();

    /**
     * Gets the number of bucket in a given query time range.
     */
    int getNumberOfBucketsInTimeRange(QueryTimeRange timeRange);

    /**
     * Records which bucket changed last so it can be reconciled with other servers.
     */
    public void setLastModifiedBucketStartTime(long bucketStartTime);

    
}
