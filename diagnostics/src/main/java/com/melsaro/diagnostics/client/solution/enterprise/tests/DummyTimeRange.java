/*
 * Fixed-value IGranularityData for tests. Only duration, number of units and unit come from the
 * constructor. The other getters return zero, false or an empty name, and write and
 * setLastModifiedBucketStartTime do nothing.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

class DummyTimeRange implements IGranularityData {

    public DummyTimeRange(int numUnits, int units, int duration) {
        this.numUnits = numUnits;
        this.units = units;
        this.duration = duration;
    }

    /**
     * The int duration is widened to long; the overloads that take a time ignore this field and
     * return 0.
     */
    public long getDuration() {
        return duration;
    }

    public long getDuration(long startTime) {
        return 0;
    }

    public long getDurationStartTime(long endTime) {
        return 0;
    }

    public long getDurationStartTime(long t, int duration) {
        return 0;
    }

    public boolean getHasRolling() {
        return false;
    }

    public int getIndex() {
        return 0;
    }

    public int getRetention() {
        return 0;
    }

    public void setLastModifiedBucketStartTime(long bucketStartTime) {
    }

    public String getName() {
        return "";
    }

    public int getNumOnlineBuckets() {
        return 0;
    }

    public int getNumUnits() {
        return numUnits;
    }

    public boolean getPersist() {
        return false;
    }

    public long getTrendResolution() {
        return 0;
    }

    public int getUnit() {
        return units;
    }

    public void write(IWritable.DataOut out) throws IOException {}

    /**
     * Any code that asks this object to count buckets in a time range gets an
     * UnsupportedOperationException.
     */
    public int getNumberOfBucketsInTimeRange(QueryTimeRange timeRange) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    private final int duration;
    private final int numUnits;
    private final int units;
}
