/*
 * Reports the free bytes within the heap the JVM has already allocated, via Runtime.freeMemory on
 * each read; clear always throws.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class HeapFreeMetric extends AbstractMonitorMetric {
    public static final Runtime RUNTIME = Runtime.getRuntime();
    public static final String METRIC_NAME = "Free heap";

    public HeapFreeMetric() {
        // The description is looked up by key through Monitor.resourceManager.
        super(METRIC_NAME,
            "heap bytes free",
            Monitor.resourceManager.getString("metric.description.monitor.heap.free"));
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        return RUNTIME.freeMemory();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
