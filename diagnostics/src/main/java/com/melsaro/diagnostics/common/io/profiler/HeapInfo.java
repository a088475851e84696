/*
 * Records the JVM's total and free heap bytes together with the current time in milliseconds at
 * construction.
 */
package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

public class HeapInfo implements Serializable {
    public long total;
    public long free;
    public double time;

    public HeapInfo() {
        Runtime r = Runtime.getRuntime();
        this.total = r.totalMemory();
        this.free = r.freeMemory();
        this.time = System.currentTimeMillis();
    }

    public String toString() {
        return "Time: " + this.time + "    Heap total: " + this.total + ", free: " + this.free;
    }
}
