package com.melsaro.opal.capture;

import com.melsaro.opal.capture.inst.CaptureLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The timings gathered for one woven method: calls, total, shortest and longest time, and calls
 * that ended with an exception. Times are in nanoseconds. As a node of the call tree, they are
 * those of the method's calls at one place of the tree, and the timings of the woven calls made
 * inside them are its callees.
 */
public class MethodTimings {

    private final CaptureLocation location;
    /** The callees of this node of the call tree, by method. */
    final ConcurrentHashMap<CaptureLocation, MethodTimings> callees = new ConcurrentHashMap<CaptureLocation, MethodTimings>();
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

    /**
     * The timings of the woven calls made inside this method's calls, at this place of the call tree.
     */
    public List<MethodTimings> getCallees() {
        return new ArrayList<MethodTimings>(callees.values());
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
