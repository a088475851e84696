package com.melsaro.opal.capture;

import com.melsaro.opal.capture.inst.CaptureLocation;

/**
 * The timings gathered for one woven method: calls, total, shortest and longest time, and calls
 * that ended with an exception. Times are in nanoseconds.
 */
public class MethodTimings {

    private final CaptureLocation location;
    private long count;
    private long totalNanos;
    private long minNanos = Long.MAX_VALUE;
    private long maxNanos;
    private long exceptionCount;

    public MethodTimings(CaptureLocation location) {
        this.location = location;
    }

    synchronized void record(long nanos, boolean thrown) {
        count++;
        totalNanos += nanos;
        if (nanos < minNanos) {
            minNanos = nanos;
        }
        if (nanos > maxNanos) {
            maxNanos = nanos;
        }
        if (thrown) {
            exceptionCount++;
        }
    }

    public CaptureLocation getLocation() {
        return location;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getTotalNanos() {
        return totalNanos;
    }

    public synchronized long getMinNanos() {
        return (count == 0) ? 0 : minNanos;
    }

    public synchronized long getMaxNanos() {
        return maxNanos;
    }

    public synchronized long getExceptionCount() {
        return exceptionCount;
    }
}
