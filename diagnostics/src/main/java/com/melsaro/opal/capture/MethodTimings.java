package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WorstByLatency;
import com.melsaro.opal.capture.inst.CaptureLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The timings gathered for one woven method: calls, total, own (less the woven calls made inside
 * them), shortest and longest time, and calls that ended with an exception. Times are in
 * nanoseconds. As a node of the call tree, they are those of the method's calls at one place of
 * the tree, and the timings of the woven calls made inside them are its callees; an outermost
 * node also keeps its slowest calls.
 */
public class MethodTimings {

    private final CaptureLocation location;
    /** The callees of this node of the call tree, by method. */
    final ConcurrentHashMap<CaptureLocation, MethodTimings> callees = new ConcurrentHashMap<CaptureLocation, MethodTimings>();
    private long count;
    private long totalNanos;
    private long ownNanos;
    private long minNanos = Long.MAX_VALUE;
    private long maxNanos;
    private long exceptionCount;
    /** The slowest calls, as instances timed in microseconds since the epoch. */
    private final WorstByLatency slowestCalls = new WorstByLatency(RootList.WORST_INSTANCE_TOP_N);

    public MethodTimings(CaptureLocation location) {
        this.location = location;
    }

    synchronized void record(long nanos, long ownNanos, boolean thrown) {
        count++;
        totalNanos += nanos;
        this.ownNanos += ownNanos;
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
     * Keeps a call among the slowest calls if it is one of them; times are in microseconds since
     * the epoch.
     */
    synchronized void recordSlowCall(long startMicros, long endMicros, Throwable thrown) {
        InstanceTreeNode call = new InstanceTreeNode();
        call.instance(startMicros, endMicros, null, false, -1L);
        if (thrown != null) {
            call.setInvAttribute(InstanceTreeNode.EXCEPTION_THROWN_TYPE, thrown.getClass().getName());
        }
        slowestCalls.addWorst(call);
    }

    /**
     * The slowest calls kept, slowest first.
     */
    public synchronized List<InstanceTreeNode> getSlowestCalls() {
        List<InstanceTreeNode> calls = new ArrayList<InstanceTreeNode>();
        for (IRecord call : slowestCalls) {
            calls.add((InstanceTreeNode) call);
        }
        return calls;
    }

    synchronized void clearSlowestCalls() {
        slowestCalls.clear();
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

    public synchronized long getOwnNanos() {
        return ownNanos;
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
