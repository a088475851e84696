/*
 * Accumulates a call count and a total time under a fixed name; the three-argument constructor
 * equals the name-only one followed by one increment.
 */
package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

/**
 * Simple struct to pass around descriptions of a slice of work.
 */
public class SliceDesc implements Serializable {

    private String name;
    private long time;
    private long calls;

    public SliceDesc(String name) {
        this.name = name;
    }

    public SliceDesc(String name, long count, long time) {
        this(name);
        this.increment(count, time);
    }

    /**
     * Adds to the running totals: increment(2, 30) on a slice holding 1 call and 10 gives 3 calls
     * and 40.
     */
    public void increment(long count, long time) {
        this.time += time;
        this.calls += count;
    }

    public long getAccumulatedTime() {
        return time;
    }

    public long getNumberOfCalls() {
        return calls;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Slice '" + name +"', called " + calls + " for " + time + "ms";
    }
}
